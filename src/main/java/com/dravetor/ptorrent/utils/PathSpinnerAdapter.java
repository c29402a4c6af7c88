package com.dravetor.ptorrent.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over a list of strings, such as recent paths.
 */
public final class PathSpinnerAdapter extends ArrayAdapter<String> {

	public PathSpinnerAdapter(Context context, List<String> items) {
		super(context, android.R.layout.simple_spinner_item, items);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
