/*
 * Decodes a magnet URL in the background once the application reports running, then shows a short
 * toast with the result string. The caller must set app before execute(). Only the first
 * MagnetRequest is used, and a null path selects the decode call that takes no save path.
 */
package com.dravetor.ptorrent;

import android.os.AsyncTask;
import android.widget.Toast;

public final class MagnetTask extends AsyncTask<MagnetRequest,Void,Void>{
	
	public PTorrentApplication app;
	String result = "";
	
	@Override
	protected Void doInBackground(MagnetRequest... request) {
		// Polls once a second until app.running is true. An interrupt is logged and the wait
		// continues.
		while (!app.running)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				PTorrentApplication.logError(e);
			}
		if (request[0].path == null)
		 	result = app.decodeMagnetUrl(request[0].magnetUrl,request[0].name,request[0].options);
		else
	 	 	result = app.decodeMagnetUrlWithPath(request[0].magnetUrl,request[0].name,request[0].options,request[0].path);
		return null;
				
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		Toast.makeText(app, (app.getString(R.string.magnet_url)+app.getString(R.string.colon)+result),Toast.LENGTH_SHORT).show();
	}
}
