package com.dravetor.ptorrent;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app as Android would and drives its main looper and background tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	File saveDir;
	static MyService service;
	static ServiceController<MyService> serviceController;

	@Before
	public void useTemporarySaveFolder() throws IOException {
		saveDir = temp.newFolder("save");
		prefs().edit().putString(app().getString(R.string.pref_key_default_save_dir), saveDir.getPath()).commit();
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Launches MainActivity and the service it starts. */
	static MainActivity startApp() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		startService();
		return activity;
	}

	/** Writes a one-file .torrent for name holding length bytes. */
	static File torrentFile(File dir, String name, int length) throws IOException {
		String info = "d6:lengthi" + length + "e4:name" + name.length() + ":" + name
				+ "12:piece lengthi16384e6:pieces20:01234567890123456789e";
		File file = new File(dir, name + ".torrent");
		Files.write(file.toPath(), ("d4:info" + info + "e").getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static PTorrentApplication app() {
		return (PTorrentApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, with time passing, until done holds; fails after 20 s. */
	static void pump(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts MyService with the intent the app last started it with, and waits for the session. */
	static MyService startService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// As on a device, onStartCommand follows onCreate before start-up reads the start intent.
		List<Runnable> startUp = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(startUp::add);
		serviceController = Robolectric.buildService(MyService.class, intent).create();
		service = serviceController.startCommand(0, 1).get();
		ShadowPausedAsyncTask.reset();
		startUp.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
		pump(() -> service.tickScheduled);
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new android.content.ComponentName(app(), MyService.class);
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		return service;
	}

	/** Makes a network of the type (-1: none) the active one, announces it and waits a tick. */
	static void network(int type) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ticks(1);
	}

	/** Waits until the service has run n more ticks, each begun after this call, to their end. */
	static void ticks(int n) {
		int[] count = {0};
		service.updateListener = () -> count[0]++;
		// The first update may come from a tick that was already running.
		pump(() -> count[0] > n);
		service.updateListener = null;
	}
}
