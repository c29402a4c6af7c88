package com.dravetor.ptorrent.utils;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Shows every item of a bottom toolbar's menu as a button with its word.
 */
public final class MenuUtils {

	private MenuUtils() {
	}

	public static void applyTo(Activity activity, Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}
}
