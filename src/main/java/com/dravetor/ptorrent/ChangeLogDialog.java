/*
 * Shows the change log dialog for each version and the licence agreement dialog, and records the
 * user's answers in default shared preferences. The constructor reads the package info and builds
 * the preference keys, so it must run before either show method. show() marks the change log for
 * the current versionCode as seen, both in preferences and on the application. showEula() writes
 * its flag only when the user presses Accept.
 */
package com.dravetor.ptorrent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.dravetor.ptorrent.base.DatabaseTaskFragment;

public final class ChangeLogDialog {

	String eulaPrefix = "";
	String changeLogKey = "";
	SharedPreferences prefs = null;
	PackageInfo packageInfo = null;
	boolean dialogShown = false;
	PTorrentApplication app;
	FragmentActivity activity;
	
	public ChangeLogDialog(FragmentActivity activity){
		this.app = ((PTorrentApplication) activity.getApplication());
		this.activity = activity;
        packageInfo = app.getPackageInfo();
		eulaPrefix = activity.getString(R.string.eula_prefix);
		// The key includes versionCode, so each new build gets its own seen flag.
		changeLogKey = activity.getString(R.string.change_log_prefix)+packageInfo.versionCode;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	}
	
	public void show(){

		final String title = activity.getString(R.string.app_name_ptorrent)+activity.getString(R.string.space)+activity.getString(R.string.version)+packageInfo.versionName;
	    String message = activity.getString(R.string.support_development_or_thanks_for_buying)
	    		+activity.getString(R.string.new_line)
	    		+activity.getString(R.string.new_line)
	    		+activity.getString(R.string.changelog);
	    
	     // The real text goes into the dialog's message TextView after show(), because the view is
	     // looked up on the displayed dialog.
	     TextView textView = (TextView) new AlertDialog.Builder(activity).setTitle(title).setMessage("")
	         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// Message 17 goes to the fragment tagged "db" after 50 ms. It is sent only
	            	// when dialogShown is true and that fragment is attached.
	            	if (dialogShown){
	            		final DatabaseTaskFragment dbFragment = (DatabaseTaskFragment) activity.getSupportFragmentManager().findFragmentByTag("db");
	            		if(dbFragment != null) {
	                        dbFragment.handler.sendMessageDelayed(dbFragment.handler.obtainMessage(17), 50);
	            		}
	            	}
	            }
	         }).show()
	         .findViewById(android.R.id.message); 
	     textView.setText(message);
	    
	    final SharedPreferences.Editor ed = prefs.edit();
	    ed.putBoolean(changeLogKey, true);
	    ed.apply();
	    // The seen flag is written as soon as the dialog opens, so dismissing it without pressing
	    // OK still counts as seen.
	    app.changeLogSeen = true;
	}

	public void showEula(){
		// Only Accept stores the agreement; declining leaves downloads paused until it is accepted.
		new AlertDialog.Builder(activity).setTitle(R.string.eula_title).setMessage(R.string.eula_text)
			.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean(eulaPrefix, true).apply();
					// apply() updates the in-memory preferences at once, so the reload below
					// already sees the accepted flag.
					app.loadPrefsForEarlyChecks();
				}
			}).setNegativeButton(R.string.eula_decline, null).show();
	}
}
