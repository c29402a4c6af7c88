/*
 * Robolectric tests of the background service's controls: notification actions, network rules,
 * low-battery handling, the download schedule, the wait for the licence, and full shutdown. Every
 * test starts with the agreement accepted and write storage granted, then calls startApp and feeds
 * the app events through the service's onStartCommand, simulated network and battery broadcasts,
 * or direct writes to schedule fields, advancing with ticks or pump. Results are read from the
 * status text, the shown notification, toasts, application flags and the engine shadow.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ServiceControlsTest extends AppTestSupport {

	@Before
	public void acceptEulaAndGrantStorage() {
		prefs().edit().putBoolean(app().getString(R.string.eula_prefix), true).commit();
		shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static NotificationManager notifications() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void command(MyService service, int action) {
		// Builds an Intent whose action is the given string resource and passes it to
		// onStartCommand with flags 0 and start id 2, as the notification buttons would.
		service.onStartCommand(new Intent(app().getString(action)), 0, 2);
	}

	static String status() {
		return app().statusText.toString();
	}

	static void battery(int level, int plugged) {
		// scale is 100, so level is a percentage; idling the main looper runs the broadcast
		// receivers before the caller's assertions.
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("present", true)
				.putExtra("plugged", plugged).putExtra("scale", 100).putExtra("level", level));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void notificationActionsPauseResumeAndShutDown() {
		startApp();
		// Pausing turns the second notification action into Resume; the status text follows after
		// one tick.
		command(service, R.string.action_intent_pause);
		Notification paused = shadowOf(notifications()).getNotification(1);
		assertEquals("Resume", paused.actions[1].title.toString());
		ticks(1);
		assertEquals("Paused: by user", status());

		command(service, R.string.action_intent_resume);
		assertEquals("Pause", shadowOf(notifications()).getNotification(1).actions[1].title.toString());
		// After resuming, no network has been simulated and WiFi only is the default usage, so the
		// status settles on the no-WiFi pause.
		pump(() -> "Paused: no WiFi network".equals(shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
		Notification status = shadowOf(notifications()).getNotification(1);
		assertEquals("Downloading: 0 Seeding: 0", status.extras.getString(Notification.EXTRA_TEXT));

		// A normal shutdown changes the first action to a force option and stops the service; the
		// force command stops it again.
		command(service, R.string.action_intent_shutdown);
		assertEquals("Force shut down", shadowOf(notifications()).getNotification(1).actions[0].title.toString());
		pump(() -> shadowOf(app()).getNextStoppedService() != null);
		command(service, R.string.action_intent_force_shutdown);
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void networkRulesDecideWhetherDownloadsMayRun() {
		startApp();
		int[] types = {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX, ConnectivityManager.TYPE_MOBILE,
				ConnectivityManager.TYPE_ETHERNET};
		String[] missing = {"no WiFi network", "no WiFi or WiMAX network", "no mobile network", "no ethernet network"};
		// Network usage i (0 WiFi only .. 3 ethernet only) is met by types[i] and, for usage 1, by WiFi too.
		for (int usage = 0; usage < 4; usage++) {
			// For each usage setting, every network type is tried in turn and only the allowed
			// types leave networkAvailable set.
			app().setNetworkType(usage);
			for (int t = 0; t < types.length; t++) {
				network(types[t]);
				boolean allowed = t == usage || (usage == 1 && t == 0);
				assertEquals("usage " + usage + " type " + t, allowed, app().networkAvailable);
				if (!allowed) assertEquals("Paused: " + missing[usage], status());
			}
		}
		// Usage 4 accepts a mobile network, and only losing every network (type -1) pauses with a
		// toast.
		app().setNetworkType(4);
		network(ConnectivityManager.TYPE_MOBILE);
		assertTrue(app().networkAvailable);
		network(-1);
		assertFalse(app().networkAvailable);
		assertEquals("No networks available", ShadowToast.getTextOfLatestToast());
		assertEquals("Paused: no network", status());
	}

	@Test
	public void lowBatteryPausesUntilPluggedIn() {
		// Low-battery action "1" pauses the session; the test expects 15 percent to be under the
		// threshold and 90 to be over it.
		prefs().edit().putString(app().getString(R.string.pref_key_action_on_low_battery), "1").commit();
		startApp();
		battery(90, 0);
		assertFalse(app().lowBatteryPaused);
		battery(15, 0);
		assertTrue(app().lowBatteryPaused);
		assertEquals("Session paused on low battery", ShadowToast.getTextOfLatestToast());
		// Plugged value 1 counts as charging and lifts the pause.
		battery(15, 1);
		assertFalse(app().lowBatteryPaused);
		assertEquals("Session resumed, low battery ended", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lowBatteryShutdownCountdownIsAbortedByCharging() {
		// Action "2" starts a 20-second shutdown countdown instead of pausing.
		prefs().edit().putString(app().getString(R.string.pref_key_action_on_low_battery), "2").commit();
		startApp();
		battery(10, 0);
		assertTrue(app().shutdownInProgress);
		assertNotNull(app().shutdownTimer);
		assertEquals("Low battery: shutting down in 20 seconds", ShadowToast.getTextOfLatestToast());
		// Waits 1.5 s of real time so the countdown is running before charging starts.
		long countdown = System.currentTimeMillis() + 1500;
		pump(() -> System.currentTimeMillis() > countdown);
		// Charging (plugged value 2) plus one tick must cancel the timer and clear both the
		// shutdown and the pause flags.
		battery(10, 2);
		ticks(1);
		assertNull(app().shutdownTimer);
		assertFalse(app().shutdownInProgress);
		assertFalse(app().lowBatteryPaused);
		assertEquals("Shutdown aborted", ShadowToast.getTextOfLatestToast());
	}

	static int minutesFromNow(int minutes) {
		Calendar now = Calendar.getInstance();
		// Adding 1440 before the modulo keeps negative offsets positive: at 00:05, -10 gives (5 -
		// 10 + 1440) % 1440 = 1435, that is 23:55.
		return (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE) + minutes + 1440) % 1440;
	}

	@Test
	public void scheduleWindowPausesDownloadsOutsideIt() {
		prefs().edit().putBoolean(app().getString(R.string.pref_key_enable_scheduling), true).commit();
		startApp();
		network(ConnectivityManager.TYPE_WIFI);
		app().scheduleStartMinute = minutesFromNow(60);
		app().scheduleEndMinute = minutesFromNow(120);
		ticks(1);
		// A window starting 60 minutes from now pauses, with the wait shown as 1h 0m, or 59m if a
		// minute boundary passes during the test.
		assertTrue(status(), status().matches("Paused: scheduled, resumes in (1h 0m|59m)"));
		app().scheduleStartMinute = minutesFromNow(-10);
		ticks(1);
		assertFalse(app().scheduledPause);

		// An end before the start runs across midnight.
		app().scheduleStartMinute = minutesFromNow(60);
		// With start now+60 and end now-30, the current time lies after the end and before the
		// start, so downloads pause; moving the end to now+30 puts now inside the wrapped window.
		app().scheduleEndMinute = minutesFromNow(-30);
		ticks(1);
		assertTrue(app().scheduledPause);
		app().scheduleEndMinute = minutesFromNow(30);
		ticks(1);
		assertFalse(app().scheduledPause);
	}

	@Test
	public void downloadsWaitForTheLicenceAndRunOnceLicensed() {
		MainActivity main = startApp();
		network(ConnectivityManager.TYPE_WIFI);
		// Before the licence result, downloads stay off, the status names the wait and the engine
		// is not enabled.
		assertFalse(app().downloadsEnabled);
		assertEquals("Paused: waiting for the licence check", status());
		assertFalse(ShadowPTorrentApplication.engine().enabled);
		// Request code 9 with RESULT_OK is the licence answer; one tick later the engine runs and
		// the status shows speeds.
		main.onActivityResult(9, android.app.Activity.RESULT_OK, null);
		ticks(1);
		assertTrue(ShadowPTorrentApplication.engine().enabled);
		assertTrue(status().startsWith("Up: "));
	}

	@Test
	public void shutdownSavesStopsTheEngineAndTheServiceAndClosesTheScreens() throws Exception {
		MainActivity activity = startApp();
		// Drawer item 6 shuts down: the service stops, the screen finishes, the engine stops and
		// the saved torrent count is 0.
		activity.onDrawerItemSelected(6);
		pump(() -> shadowOf(app()).getNextStoppedService() != null);
		pump(activity::isFinishing);
		assertTrue(ShadowPTorrentApplication.engine().stopped);
		assertEquals(0, prefs().getInt(app().getString(R.string.pref_key_torrent_count), -1));

		// Allows every permission check but turns System.exit into a SecurityException carrying
		// the exit status, so the test keeps running.
		SecurityManager exitGuard = new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exitGuard);
		try {
			// Destroying the service is expected to exit with status 0; the manager is removed in
			// finally whatever happens.
			serviceController.destroy();
		} catch (SecurityException expected) {
			assertEquals("exit 0", expected.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// No notification may remain after the service is destroyed.
		assertEquals(0, shadowOf(notifications()).size());
	}
}
