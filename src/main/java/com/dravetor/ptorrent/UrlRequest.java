package com.dravetor.ptorrent;

import android.app.Activity;

/**
 * One add or update request for AddUrlTask. actionType ADD_URL adds url; any other value
 * replaces url with newUrl.
 */
public final class UrlRequest {
	public String url;
	public String newUrl;
	public int actionType;
	public Activity activity;
	public boolean extra;
}
