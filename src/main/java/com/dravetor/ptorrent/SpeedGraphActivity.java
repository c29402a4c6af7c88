/*
 * Draws live download and upload speed charts from sample series held on the application. It
 * rescales the axis and refreshes the speed text whenever a bound service reports an update.
 * onCreate sets up a fixed 0–24 domain, the axis label formats and a spinner that picks one of the
 * application's per-grid series. selectGridSize swaps the plotted series and the shared
 * speedSampleIndex. While started, the activity binds MyService and registers as its update
 * listener. A Redrawer repaints the plot while the activity is resumed, and the chosen grid index
 * is saved on destroy.
 */
package com.dravetor.ptorrent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.util.PixelUtils;
import com.androidplot.util.PlotStatistics;
import com.androidplot.util.Redrawer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.FastLineAndPointRenderer;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.dravetor.ptorrent.base.ThemedActivity;
import com.dravetor.ptorrent.utils.PathSpinnerAdapter;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;

public class SpeedGraphActivity extends ThemedActivity implements MyService.UpdateListener{
	
	XYPlot mySimpleXYPlot;
	PTorrentApplication app;
	Redrawer redrawer;
	
	/**
	 * This is -1 until selectGridSize runs in onCreate. The bottom label format indexes
	 * gridLabelSteps with it, so it must be set before the plot draws.
	 */
	int gridIndex = -1;

    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (PTorrentApplication) getApplication(); 
        
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.speed_graph_layout);        
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        downloadText =  ((TextView)findViewById( R.id.speed_graph_session_download_textview));
        uploadText =  ((TextView)findViewById( R.id.speed_graph_session_upload_textview));
        
        mySimpleXYPlot = (XYPlot) findViewById(R.id.aprHistoryPlot);
        // The range starts at the application's current downloadGraphScale, and updateRangeBounds
        // replaces it later.
        mySimpleXYPlot.setRangeBoundaries(0, BoundaryMode.FIXED, app.downloadGraphScale, BoundaryMode.FIXED);
        // The domain spans 24 units. The bottom label format reverses them so the right edge reads
        // 0.
        mySimpleXYPlot.setDomainBoundaries(0, 24, BoundaryMode.FIXED);
        mySimpleXYPlot.setDomainStepMode(StepMode.INCREMENT_BY_VAL);
        mySimpleXYPlot.setDomainStepValue(1.0);
        mySimpleXYPlot.setRangeStepValue(5.0);
        mySimpleXYPlot.getDomainTitle().pack();
        mySimpleXYPlot.setRangeLabel("kB/s->");
        mySimpleXYPlot.getRangeTitle().pack();
        mySimpleXYPlot.getGraph().getBackgroundPaint().setColor(Color.WHITE);
        // Both grids use dashes and gaps of 2 dp each.
        float dashGap = PixelUtils.dpToPix(2);
		DashPathEffect dpe = new DashPathEffect(new float[] {dashGap, dashGap}, 0);
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setColor(getResources().getColor(R.color.SpeedGraphLineColor));
        mySimpleXYPlot.getGraph().getRangeGridLinePaint().setColor(getResources().getColor(R.color.SpeedGraphLineColor));
        mySimpleXYPlot.getGraph().getDomainGridLinePaint().setPathEffect(dpe);
        mySimpleXYPlot.getGraph().getRangeGridLinePaint().setPathEffect(dpe);
        
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(new NumberFormat(){

			@Override
			public StringBuffer format(double value,
					StringBuffer buffer, FieldPosition field) {
				// Left labels show multiples of rangeUnit with up to two decimals. With rangeUnit
				// 1024, a value of 3072 becomes "3" and 1536 becomes "1.5".
				double valueInMultiplesOfUnit = value / rangeUnit;
				DecimalFormat df = new DecimalFormat("#.##");
				
				return new StringBuffer(df.format(valueInMultiplesOfUnit));
			}

			// Only the double overload is used to draw labels. The long overload and parse throw.
			@Override
			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				throw new UnsupportedOperationException(getString(R.string.speed_graph_grid_not_implemented));
			}

			@Override
			public Number parse(String string, ParsePosition position) {
				throw new UnsupportedOperationException(getString(R.string.speed_graph_grid_not_implemented));
			}
        	
        });
        
        // Bottom labels count back from the right edge: reverseValue = 24 - value, so value 24 is
        // 0. A line is labelled only when reverseValue is a multiple of
        // gridLabelSteps[gridIndex], and the label is reverseValue * gridLabelScales[gridIndex].
        // With a step of 6 and a scale of 5, labels appear at reverseValue 24, 18, 12, 6 and 0 as
        // 120, 90, 60, 30 and 0.
        mySimpleXYPlot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new NumberFormat(){

			@Override
			public StringBuffer format(double value,
					StringBuffer buffer, FieldPosition field) {
				StringBuffer retBuff = new StringBuffer("");
				double reverseValue = 24 - value; 
				// gridIndex must already be a valid index into gridLabelSteps and gridLabelScales
				// here.
				boolean markThisLine = (reverseValue % app.gridLabelSteps[gridIndex] == 0);
				
				if (markThisLine)
					retBuff = new StringBuffer(""+(int)(reverseValue * app.gridLabelScales[gridIndex]));
				return retBuff;
			}

			@Override
			public StringBuffer format(long value, StringBuffer buffer,
					FieldPosition field) {
				throw new UnsupportedOperationException(getString(R.string.speed_graph_grid_not_implemented));
			}

			@Override
			public Number parse(String string, ParsePosition position) {
				throw new UnsupportedOperationException(getString(R.string.speed_graph_grid_not_implemented));
			}        	
        });

        PlotStatistics histStats = new PlotStatistics(1000,false);
        mySimpleXYPlot.addListener(histStats);
        
        // The saved grid index defaults to 0, the first spinner entry.
        final int savedGridIndex = prefs.getInt(getString(R.string.pref_key_speed_graph_grid_size_selection), 0);
        Spinner spinner = (Spinner) findViewById(R.id.spinner_nav); 
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> adapterView, View view,
        			int position, long id) {
        		// A selection that equals the current grid is skipped, so the series are not
        		// rebuilt for no change.
        		if (gridIndex != position )
        			selectGridSize(position);
        	}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

        SpinnerAdapter adapter = new PathSpinnerAdapter(getApplicationContext(), Arrays.asList(getResources().getStringArray(R.array.speed_graph_grid_size_array)));
        spinner.setAdapter(adapter);

        // selectGridSize runs before setSelection, so gridIndex already matches when the spinner
        // reports the saved index and the listener does nothing.
        selectGridSize(savedGridIndex);
        spinner.setSelection(savedGridIndex);
    	redrawer = new Redrawer(Arrays.asList(new Plot[]{mySimpleXYPlot}),100,
    			false);
    }

    TextView downloadText, uploadText;
    
    public final void selectGridSize(int selectedIndex){
    	// The old series are removed before app.downloadGraph and app.uploadGraph are reassigned.
    	// Otherwise they would stay on the plot next to the new ones.
    	mySimpleXYPlot.removeSeries(app.downloadGraph);
    	mySimpleXYPlot.removeSeries(app.uploadGraph);
    	PTorrentApplication.logMessage("sg: os:"+gridIndex+",ns:"+selectedIndex);
    	gridIndex = selectedIndex;
    	// The application shares speedSampleIndex, which picks the per-grid graphs here and the
    	// speed arrays read by updateSpeedLabels.
    	app.speedSampleIndex = gridIndex;
    	app.uploadGraph = app.uploadGraphs[app.speedSampleIndex];
    	app.downloadGraph = app.downloadGraphs[app.speedSampleIndex];
    	mySimpleXYPlot.addSeries(app.downloadGraph, new FastLineAndPointRenderer.Formatter(Color.rgb(100, 200, 100),null,null));
    	mySimpleXYPlot.addSeries(app.uploadGraph, new FastLineAndPointRenderer.Formatter(Color.rgb(100, 100, 200),null,null));

    	// Indices below MINUTES_GRID_START-1 are labelled seconds, indices below
    	// HOURS_GRID_START-1 minutes, and the rest hours.
    	mySimpleXYPlot.setDomainLabel((gridIndex<PTorrentApplication.ThemeFlags.MINUTES_GRID_START-1)?getString(R.string.speed_graph_seconds):((gridIndex<PTorrentApplication.ThemeFlags.HOURS_GRID_START-1)?getString(R.string.speed_graph_minutes):getString(R.string.speed_graph_hours)));
    	
    	updateRangeBounds();
    	updateSpeedLabels();
    }
    
    /**
     * This is the number of bytes per left-axis unit: 1024 for KB/s and 1048576 for MB/s.
     * updateRangeBounds switches it.
     */
    int rangeUnit = 1024;
    SharedPreferences prefs;

	private void updateRangeBounds() {
		
		// currentMax becomes the larger of the two series maxima by intValue, or whichever one is
		// non-null. It stays null when both are null.
		Number currentMax = null;
		Number uploadMax = null;
		Number downloadMax = null;
		try{
			uploadMax = ( app.uploadGraph.getMaxValue());
			downloadMax = (app.downloadGraph.getMaxValue());
		}catch (RuntimeException e) {
			e.printStackTrace();
			// The messages "1" to "4" mark which step of the rescale threw.
			throw new RuntimeException("1",e);
		}
        
        if (uploadMax != null){
        	if (downloadMax == null || uploadMax.intValue()>downloadMax.intValue()){
        		currentMax = uploadMax;
        	}else{
        		currentMax = downloadMax;
        	}
        }else if (downloadMax != null){ 
        	currentMax = downloadMax;
        }
		try{			
			// Rescaling happens only when the maximum differs from uploadGraphScale, which holds
			// the raw maximum. downloadGraphScale holds the rounded axis top in bytes per second.
			if (currentMax != null  && currentMax.intValue()!=app.uploadGraphScale.intValue()){
					
					try{				
						app.uploadGraphScale = currentMax;
						final int targetScale = app.uploadGraphScale.intValue();
						int unitMode;
						// scale in kilobytes, switching to megabytes above 1024 KB
						int scale = (targetScale + 1024) / 1024;
						// Past 1024 KB the value is rounded to MB. For targetScale 3000000,
						// (3000000+1024)/1024 is 2930, and (2930+1024)/1024 gives 3, so the axis
						// top is 3 MB/s.
						if (scale > 1024){
							scale += 1024;
							scale = scale / 1024;
							if (scale > 14)
									scale =  ((int)(scale/4)+1)*4;
							
							app.downloadGraphScale = scale*1024*1024;
							unitMode = PTorrentApplication.ConnectionModeFlags.MEGABYTES;
						}else{
							// For targetScale 10000, (10000+1024)/1024 is 10, so the axis top is
							// 10240 bytes, shown as 10 KB/s. For targetScale 20000, the scale is
							// 20 and is rounded to 24.
							if (scale > 14)
								scale =  ((int)(scale/4)+1)*4;
							app.downloadGraphScale = scale*1024;
							unitMode = PTorrentApplication.ConnectionModeFlags.KILOBYTES;
						}
							
						if (unitMode == PTorrentApplication.ConnectionModeFlags.KILOBYTES){
							mySimpleXYPlot.setRangeLabel("KB/s->");
							rangeUnit = 1024;
						}else if (unitMode == PTorrentApplication.ConnectionModeFlags.MEGABYTES){
							mySimpleXYPlot.setRangeLabel("MB/s->");
							rangeUnit = 1048576;
						}
					}catch (RuntimeException e) {
						throw new RuntimeException("2",e);
					}
					try{
						mySimpleXYPlot.setRangeBoundaries(0, BoundaryMode.FIXED, app.downloadGraphScale, BoundaryMode.FIXED);
					}catch (RuntimeException e) {
						throw new RuntimeException("3",e);
					}
				}
		}catch (RuntimeException e) {
			throw new RuntimeException("4",e);
		}
		
	}
	
	private void updateSpeedLabels(){
		
		// Both labels show the latest speeds at the selected grid index.
		String ds = getString(R.string.status_down) + PTorrentApplication.formatBytes(app.downloadSpeeds[app.speedSampleIndex],getString(R.string.per_second));
        String us = getString(R.string.status_up) + PTorrentApplication.formatBytes(app.uploadSpeeds[app.speedSampleIndex],getString(R.string.per_second));
        downloadText.setText(ds);
        uploadText.setText(us);
		
	}

	@Override
	public final synchronized void onUpdated() {
		updateRangeBounds();
        updateSpeedLabels();
	}
	
	MyService service;
    boolean bound = false;

	/** Defines callbacks for service binding, passed to bindService() */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder serviceBinder) {
            // Bound to MyService, cast the IBinder and get the service instance
            MyService.LocalBinder binder = (MyService.LocalBinder) serviceBinder;
            service = binder.getService();
            bound = true;
            // Registering only after binding means onUpdated starts once the service instance is
            // known.
            service.updateListener = SpeedGraphActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the bound flag is cleared here, and the service's updateListener is left as it
        	// was.
        	bound = false;
        }
    };

    @Override
    protected void onStart() {
    	super.onStart();
    	// The bound flag prevents a second bind if onStart runs again while still bound.
    	if(!bound) {
            Intent serviceIntent = new Intent(this, MyService.class);
    		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	if (bound) {
            // The listener is cleared before unbinding, so the service stops calling into the
            // stopped activity.
            service.updateListener = null;
    		unbindService(serviceConnection);
        	bound = false;
    	}
    }
    
	@Override
	public void onDestroy() {
		redrawer.finish();  
		super.onDestroy();
        SharedPreferences.Editor ed = prefs.edit();
        // The last grid index is saved, so the next onCreate restores it through selectGridSize
        // and setSelection.
        ed.putInt(getString(R.string.pref_key_speed_graph_grid_size_selection), gridIndex);
        ed.apply();
	}

	@Override
	public void onPause() {
		redrawer.pause();   
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		redrawer.start();
	}
}
