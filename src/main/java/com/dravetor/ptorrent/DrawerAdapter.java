/*
 * Supplies navigation drawer rows from parallel lists of titles, optional subtitles and icon
 * resource ids, all indexed by position. The row count comes from titles alone, so icons, and
 * subtitles when present, must be at least as long. Row views are recycled, and every call resets
 * the background so a reused row does not keep an old highlight.
 */
package com.dravetor.ptorrent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class DrawerAdapter extends BaseAdapter{
		
		Context context;
		List<String> titles;
		List<String> subtitles;
		List<Integer> icons;
		LayoutInflater inflater;
		// Row drawn highlighted; -1 highlights none.
		int selectedPosition = -1;
		
		public DrawerAdapter(Context context,List<String> titles, List<String> subtitles, List<Integer> icons){
			this.context = context;
			this.titles = titles;
			this.subtitles = subtitles;
			this.icons = icons;
			inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		}
		
		public DrawerAdapter(Context context, List<String> titles, List<Integer> icons, int selectedPosition){
			// This form passes null subtitles, so getView leaves each row's subtitle view as it
			// is.
			this(context, titles, null, icons);
			this.selectedPosition = selectedPosition;
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object getItem(int position) {
			return titles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids follow list order rather than the items.
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
		        convertView = inflater.inflate(R.layout.drawer_list_row, parent, false);
		    }

		    TextView title = (TextView)convertView.findViewById(R.id.title);
			ImageView icon = (ImageView)convertView.findViewById(R.id.icon);

            title.setText(titles.get(position));
		    // With null subtitles, a row's subtitle view keeps whatever text the layout or a
		    // recycled row left in it.
		    if (subtitles != null){
		    	TextView subtitle = (TextView)convertView.findViewById(R.id.subtitle);
            	subtitle.setText(subtitles.get(position));
		    }
		    
			icon.setImageResource(icons.get(position));
			// Colour 0 is transparent and clears a highlight left on a recycled view. With
			// selectedPosition 2, only row 2 gets DrawerSelectedRow.
			convertView.setBackgroundColor(position == selectedPosition ? context.getResources().getColor(R.color.DrawerSelectedRow) : 0);
			return convertView;
		}

	}
