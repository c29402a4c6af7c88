package com.dravetor.ptorrent;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Asks the licence server whether this install is licensed and answers request 9 with
 * RESULT_OK when it is, RESULT_CANCELED when it is not.
 */
public class LicencedMainActivity extends Activity implements LicenseCheckerCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new LicenseChecker(this).checkAccess(this);
	}

	@Override
	public void allow(int reason) {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void dontAllow(int reason) {
		PTorrentApplication.logMessage("Lic NA " + reason);
		setResult(RESULT_CANCELED);
		finish();
	}
}
