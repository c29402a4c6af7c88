/*
 * Shows the navigation drawer list and reports taps to the hosting activity. onAttach must run
 * before onCreateView, because the adapter is built from the activity's drawerTitles and
 * drawerIcons. The click handler also calls the listener taken from that activity. A tap moves the
 * adapter's highlight, redraws the list and then forwards the position. setDrawerItems stores
 * titles and icons in static fields shared by every instance and clears the static subtitles.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public final class DrawerFragment extends Fragment {
	
        static List<String> titles;
        static List<String> subtitles;

        static List<Integer> icons;
    
        DrawerAdapter adapter;
        MainActivity activity;
        PTorrentApplication app;
        /**
         * This is the row highlighted when the view is created. It is 0 unless set from outside.
         */
        int selectedItem;
        
        ListView listView;
        
        public static void setDrawerItems(List<String> titles, List<Integer> icons){
        	DrawerFragment.titles = titles;
        	subtitles = null;
        	DrawerFragment.icons = icons;
        }
        
        @Override
    	public void onAttach(Activity activity) {
    	    super.onAttach(activity);
    	    // The host must be a MainActivity. Only the listener cast below catches its
    	    // ClassCastException.
    	    this.activity = (MainActivity) activity;
    	    app  = (PTorrentApplication) this.activity.getApplication();
    	    try {
    	        // A host that isn't a DrawerItemListener only gets the error logged, and listener
    	        // stays null.
    	        listener = (DrawerItemListener) activity;
    	    } catch (ClassCastException e) {
    	        PTorrentApplication.logError(e);
    	    }
    	}
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.drawer_fragment, container, false);
            listView = (ListView) rootView.findViewById(R.id.listview_drawer_fragment); 
            adapter = new DrawerAdapter(getActivity(),
            				activity.drawerTitles, activity.drawerIcons, selectedItem);
            listView.setAdapter( adapter );

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The highlight moves and the list redraws before the listener receives the
					// raw position.
					adapter.selectedPosition = position;
					adapter.notifyDataSetChanged();
					listener.onDrawerItemSelected(position);
				}
			});
            return rootView;
        }
        
        public interface DrawerItemListener {
            void onDrawerItemSelected(int position);
        }
        
        DrawerItemListener listener;
        
        @Override
        public void onDetach() {
            super.onDetach();
            // Clearing the listener drops the reference to the detached activity, so taps no
            // longer reach it.
            listener = null;
        }
    }
