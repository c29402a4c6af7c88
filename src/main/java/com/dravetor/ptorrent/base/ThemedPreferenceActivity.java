package com.dravetor.ptorrent.base;

import android.preference.PreferenceActivity;

/**
 * Base of the preference screens.
 */
public class ThemedPreferenceActivity extends PreferenceActivity {
}
