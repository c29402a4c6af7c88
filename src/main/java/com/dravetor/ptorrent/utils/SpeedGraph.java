package com.dravetor.ptorrent.utils;

import com.androidplot.xy.SimpleXYSeries;

/**
 * One speed series of the graph.
 */
public final class SpeedGraph extends SimpleXYSeries {

	public SpeedGraph(String title) {
		super(title);
	}

	/**
	 * The largest y value, or null for an empty series.
	 */
	public Number getMaxValue() {
		Number max = null;
		for (int i = 0; i < size(); i++) {
			Number y = getY(i);
			if (y != null && (max == null || y.doubleValue() > max.doubleValue())) {
				max = y;
			}
		}
		return max;
	}
}
