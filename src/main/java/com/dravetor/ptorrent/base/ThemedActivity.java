package com.dravetor.ptorrent.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dravetor.ptorrent.R;

/**
 * Base of the app's AppCompat screens; each one closes when the app broadcasts finish-all on
 * shutdown.
 */
public class ThemedActivity extends AppCompatActivity {

	final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerReceiver(finishReceiver, new IntentFilter(getString(R.string.action_intent_finish_all_activities)));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
