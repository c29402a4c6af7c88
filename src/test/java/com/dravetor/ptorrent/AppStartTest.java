/*
 * Drives start-up under Robolectric. The first test checks the launcher's seven drawer entries,
 * the screens three of them open and the position the adapter marks, then that the service starts
 * and its ticks leave a paused status. The second test walks the status through the agreement,
 * storage and network pauses in that order.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppStartTest extends AppTestSupport {

	@Test
	public void mainActivityComesUpWithItsDrawerAndTheServiceRuns() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.listview_drawer_fragment);
		assertEquals(7, drawer.getAdapter().getCount());
		shadowOf(drawer).performItemClick(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("un", open.getAction());
		assertEquals(".torrent", open.getStringExtra("ku"));
		// selectedPosition follows the tapped entry, so it reads 0 here and 4 after the Settings
		// tap.
		assertEquals(0, ((DrawerAdapter) drawer.getAdapter()).selectedPosition);
		shadowOf(drawer).performItemClick(3);
		assertEquals(SpeedGraphActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(drawer).performItemClick(4);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, ((DrawerAdapter) drawer.getAdapter()).selectedPosition);

		// The service is started from the intent MainActivity queued, and two full ticks pass
		// before its state is read, so the status comes from a complete tick.
		MyService service = startService();
		ticks(2);
		assertTrue(app().initialized);
		assertNotNull(service.notificationBuilder);
		assertTrue(app().statusText.toString().startsWith("Paused"));

		// An app created on a device's clock counts ad time from its creation.
		SystemClock.setCurrentTimeMillis(1800000000000L);
		PTorrentApplication fresh = new PTorrentApplication();
		fresh.updateAdTimer();
		assertFalse(fresh.showAds);
	}

	@Test
	public void theAgreementAndTheStorageGrantTakeTheSessionPastBothPauses() {
		// This launch shows the agreement and asks for storage access; the activity is kept so
		// that the permission answer can be sent to it later.
		MainActivity declined = startApp();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ticks(1);
		assertEquals("Paused: EULA not accepted", app().statusText.toString());

		// The agreement was declined, so a second launch shows it again; accepting it moves the
		// pause on to the missing storage permission.
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ticks(1);
		assertEquals("Paused: no storage permission", app().statusText.toString());

		ShadowActivity.PermissionsRequest asked = shadowOf(declined).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		shadowOf(app()).grantPermissions(asked.requestedPermissions);
		// The result is handed to the activity that asked, after the grant is recorded, because no
		// one answers the request on its own in the test; with storage granted, the next tick
		// pauses only for the missing WiFi network.
		declined.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		ticks(1);
		assertEquals("Paused: no WiFi network", app().statusText.toString());
	}
}
