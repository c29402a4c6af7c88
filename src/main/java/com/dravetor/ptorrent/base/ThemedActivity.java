package com.dravetor.ptorrent.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
		IntentFilter filter = new IntentFilter(getString(R.string.action_intent_finish_all_activities));
		// From API 33 a receiver of the app's own broadcasts must say it is not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
