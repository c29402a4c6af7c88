/*
 * Runs a URL add or update off the UI thread, then shows a long toast naming the URL. The caller
 * must set app before execute(). doInBackground copies the first UrlRequest into fields, and
 * onPostExecute reads them afterwards to choose the message.
 */
package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

public final class AddUrlTask extends AsyncTask<UrlRequest,Void,Void>{
	
	public PTorrentApplication app;
	String addedUrl = ""; 
	String updatedUrl = "";
	int actionType; 
	Activity activity;
	
	@Override
	protected Void doInBackground(UrlRequest... request) {
		addedUrl = request[0].url;
		updatedUrl = request[0].newUrl;
		actionType = request[0].actionType;
		activity = request[0].activity;
		// Any action type other than ADD_URL takes the update branch. Its toast shows newUrl
		// instead of url.
		if (actionType == PTorrentApplication.SortOrderFlags.ADD_URL){
			
			app.getReadLock().lock();
			try{		
				app.ex(addedUrl, request[0].extra);
			}finally{
				app.getReadLock().unlock();
			}
	

		}else{
			app.getReadLock().lock();
			try{
				app.zy(addedUrl, updatedUrl, request[0].extra);
			}finally{
				app.getReadLock().unlock();
			}	
			// Pending paths are cleared only after the update call returns, outside the read lock.
			app.pendingPaths.clearPending();
			((MainActivity) activity).invalidateOptionsMenu();
		}
		return null;
				
	}
	
	@Override
	protected void onPostExecute(Void unused) {
		if (actionType==PTorrentApplication.SortOrderFlags.ADD_URL)
			Toast.makeText(app, (activity.getString(R.string.added_url)+activity.getString(R.string.colon)+addedUrl),Toast.LENGTH_LONG).show();
		else
			Toast.makeText(app, (activity.getString(R.string.updated_url)+activity.getString(R.string.colon)+updatedUrl),Toast.LENGTH_LONG).show();
	}
}
