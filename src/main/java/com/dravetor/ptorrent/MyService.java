/*
 * Runs the torrent engine as a foreground Android service. On creation a background startup task
 * copies stored preferences into the application's settings object, hands them to the native su
 * call, loads saved torrents, registers network and battery receivers and starts a repeating tick.
 * Each tick posts a runnable on the main-thread handler that launches an UpdateTask: its
 * background half calls the native ta under the application's read lock and turns the event codes
 * left in app.stats into notifications, media scans and messages, and its main-thread half copies
 * fresh tables into current ones, calls the listeners and refreshes the status notification. A
 * flag guarded by tickLock keeps at most one UpdateTask in flight. The startup task uses
 * notificationManager, which only onStartCommand assigns.
 */
package com.dravetor.ptorrent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantLock;

public class MyService extends Service {
	/**
	 * Implemented natively. StartupTask calls it once, under the application's read lock, after
	 * filling every settings field it sets.
	 */
	public native void su(PTorrentApplication.AppSettings settings);

	/**
	 * Implemented natively. runUpdate calls it once per tick under the read lock with app.flags
	 * and five shared application objects, then reads its results back from app.stats.
	 */
	public native void ta(
		int flags,
		PTorrentApplication.TorrentFileCache torrentFileCache, PTorrentApplication.TorrentTable table,
		PTorrentApplication.TorrentState torrentState,
		PTorrentApplication.TorrentHashList hashList, PTorrentApplication.TorrentStatsSnapshot statsSnapshot
	);

	/**
	 * Implemented natively. handleActions calls it under the read lock right after setting
	 * pendingTorrentNext.pk to a finished torrent's key, and later code reads nd, fk, ps and yc
	 * from that same object.
	 */
	public native void da(PTorrentApplication.TorrentState state);

	/**
	 * Next id for a finished-download notification. Starting at 100 keeps these ids clear of the
	 * status notification's id 1; being static, it is shared by every instance and restarts at 100
	 * with the process.
	 */
	static int nextNotificationId = 100;

	final long oneSecondMs = 1000;
	/**
	 * Delay for the first tick after startup or a command, and for the quick follow-up after a
	 * missed tick; oneSecondMs is the normal tick period.
	 */
	final long pollIntervalMs = 20;

	/**
	 * Wall-clock time in milliseconds at which the next once-per-second speed sample is due;
	 * StartupTask sets it one second ahead and runUpdate advances it in whole seconds.
	 */
	long lastTickTime;

	int lastStartId = 0;
	Intent startIntent = null;
	final int startupFlag = 1;

	/**
	 * Starts at -1, a value the receiver never computes, so the first connectivity broadcast
	 * always counts as a change and shows a toast.
	 */
	public int currentNetworkType = -1;
	/**
	 * Written from app.stats on the background thread in runUpdate and read on the main thread by
	 * onPostExecute for the notification text.
	 */
	int downloadingCount = 0;
	int seedingCount = 0;

	/**
	 * Replaced on each showNotification call; onPostExecute changes the title and text of
	 * whichever builder is current and reposts it under id 1.
	 */
	public NotificationCompat.Builder notificationBuilder;
	public NotificationManager notificationManager;

	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	/**
	 * Handed out by onBind; getService gives a client in the same process the service instance
	 * itself.
	 */
	public final class LocalBinder extends Binder {
		public MyService getService() {
			return MyService.this;
		}
	}

	final IBinder binder = new LocalBinder();

	/**
	 * Each listener may be null, and every call site checks before use. Whether actionListener is
	 * set also decides whether events 4 and 5 turn into a toast message.
	 */
	UpdateListener updateListener;
	StateChangeListener stateListener;
	TorrentActionListener actionListener;

	PTorrentApplication app;

	/**
	 * Maps the active network to 1 (Wi-Fi), 2 (WiMAX), 3 (mobile), 4 (Ethernet), or 0 for no
	 * network or any other type, and only when that differs from the last mapped value shows a
	 * toast and passes the new type to the application.
	 */
	BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

			int activeNetworkType = 0;
			if (activeNetwork != null) {
				switch (activeNetwork.getType()) {
					case ConnectivityManager.TYPE_WIFI:
						activeNetworkType = 1;
						break;
					case ConnectivityManager.TYPE_WIMAX:
						activeNetworkType = 2;
						break;
					case ConnectivityManager.TYPE_MOBILE:
						activeNetworkType = 3;
						break;
					case ConnectivityManager.TYPE_ETHERNET:
						activeNetworkType = 4;
						break;
				}
			}

			if (currentNetworkType != activeNetworkType) {
				// The default branch can only be reached by 3, because 0, 1, 2 and 4 each have
				// their own case.
				switch (activeNetworkType) {
					case 0:
						Toast.makeText(getApplicationContext(), getString(R.string.no_networks), Toast.LENGTH_LONG).show();
						app.setActiveNetworkType(0);
						break;
					case 1:
						Toast.makeText(getApplicationContext(), getString(R.string.network_available_wifi), Toast.LENGTH_SHORT).show();
						app.setActiveNetworkType(1);
						break;
					case 2:
						Toast.makeText(getApplicationContext(), getString(R.string.network_available_wimax), Toast.LENGTH_SHORT).show();
						app.setActiveNetworkType(2);
						break;
					case 4:
						Toast.makeText(getApplicationContext(), getString(R.string.network_available_ethernet), Toast.LENGTH_SHORT).show();
						app.setActiveNetworkType(4);
						break;
					default:
						Toast.makeText(getApplicationContext(), getString(R.string.network_available_mobile), Toast.LENGTH_SHORT).show();
						app.setActiveNetworkType(3);
						break;
				}
				currentNetworkType = activeNetworkType;
			}
		}
	};

	/**
	 * Reads presence, plug state, scale and level from the battery broadcast, using extra keys
	 * held in string resources, and updates the application only when a battery is present.
	 */
	BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			boolean present = intent.getBooleanExtra(getString(R.string.present), false);
			int plugged = intent.getIntExtra(getString(R.string.plugged), 0);
			int scale = intent.getIntExtra(getString(R.string.scale), -1);
			int level = intent.getIntExtra(getString(R.string.level), -1);

			intent.getExtras().toString();

			if (present) {
				int batteryLevel = 0;
				// Integer percent: level 45 of scale 50 gives 4500 / 50 = 90. A missing level (-1)
				// or a non-positive scale leaves it at 0, which also avoids dividing by zero.
				if (level >= 0 && scale > 0)
					batteryLevel = (level * 100) / scale;
				app.batteryLevel = batteryLevel;
				app.batteryCharging = plugged;
				app.updateBatteryState();
			}
		}
	};

	/**
	 * Asks the platform media scanner to index the finished torrent's files so they appear in
	 * media apps, if the media-scanner preference allows it. Each path joins ps, the slash
	 * resource and one of the first nd yc entries; the scan runs asynchronously and the completion
	 * callback does nothing.
	 */
	private void scanMediaFiles() {
		boolean default_media_scanner = getResources().getBoolean(R.bool.pref_default_media_scanner);
		boolean enableMediaScanner = preferences.getBoolean(
			getString(R.string.pref_key_media_scanner), default_media_scanner
		);

		if (enableMediaScanner) {
			// Paths are built from pendingTorrentNext, which handleActions fills through da for the
			// finished torrent.
			String filePaths[] = new String[app.pendingTorrentNext.nd];
			for (int i = 0; i < app.pendingTorrentNext.nd; i++) {
				filePaths[i] = app.pendingTorrentNext.ps + getString(R.string.slash) + app.pendingTorrentNext.yc[i];
			}

			MediaScannerConnection.scanFile(
				getApplicationContext(),
				filePaths,
				null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public final void onScanCompleted(String path, Uri uri) {}
				}
			);
		}
	}

	/**
	 * True from the moment tickRunnable launches an UpdateTask until that task's onPostExecute
	 * ends; read and written only under tickLock.
	 */
	boolean tickScheduled = false;
	/**
	 * Ticks that found an update still running; any nonzero count makes the next tick follow after
	 * 20 ms instead of a second.
	 */
	int missedTicks = 0;

	ReentrantLock tickLock = new ReentrantLock();

	final Handler handler = new Handler();
	/**
	 * Runs on the handler's thread, the one that built the service. Removing pending callbacks
	 * before launching drops other queued ticks, so several scheduleTick posts collapse into this
	 * one update.
	 */
	Runnable tickRunnable = new Runnable() {
		@Override
		public final void run() {
			tickLock.lock();
			try {
				if (!tickScheduled) {
					tickScheduled = true;
					handler.removeCallbacks(tickRunnable);
					new UpdateTask().execute();
				} else {
					missedTicks++;
				}
			} finally {
				tickLock.unlock();
			}
		}
	};

	/**
	 * Walks the first eventCount entries of the parallel events and objects arrays; objects[i] is
	 * the torrent key for events[i], and unknown codes are skipped. Runs on the background thread
	 * and returns text for the main thread to toast. Each event 4 or 5 overwrites it, so only the
	 * last survives: with no action listener, events {4, 5} return the already-added text.
	 */
	final String handleActions(int[] events, String[] objects, int eventCount) {
		String message = "";
		for (int i = 0; i < eventCount; i++) {
			switch (events[i]) {
				case 1:
					// Only bumps a counter; runUpdate saves torrents at most once per tick while
					// it is positive.
					app.incrementTorrentListChanges();
					break;
				// A finished download: refreshes pendingTorrentNext through da, may post a
				// notification, scans media and may start the completion task.
				case 2:
				{
					boolean default_notify_listeners = getResources().getBoolean(R.bool.pref_default_torrent_finished_notification_enabled);
					boolean enableTorrentFinishedNotification = preferences.getBoolean(
						getString(R.string.pref_key_torrent_finished_notification_enabled), default_notify_listeners
					);

					// da runs under the same read lock as the su and ta calls.
					app.getReadLock().lock();
					try {
						app.pendingTorrentNext.pk = objects[i];
						da(app.pendingTorrentNext);
					} finally {
						app.getReadLock().unlock();
					}

					if (enableTorrentFinishedNotification) {
						boolean notify = false;
						// A notification goes out when this key is new, or when any of its first
						// nd fk values differs from the stored list, which is updated in place. A
						// repeat of the event with unchanged values stays silent.
						PTorrentApplication.TorrentDataState state = app.torrentDataStates.get(objects[i]);
						if (state != null) {
							for (int j = 0; j < app.pendingTorrentNext.nd; j++) {
								if (app.pendingTorrentNext.fk[j] != state.torrentDataFilePriorityList[j]) {
									state.torrentDataFilePriorityList[j] = app.pendingTorrentNext.fk[j];
									notify = true;
								}
							}
						} else {
							state = new PTorrentApplication.TorrentDataState();
							state.noOfDataFiles = app.pendingTorrentNext.nd;
							System.arraycopy(app.pendingTorrentNext.fk, 0, state.torrentDataFilePriorityList, 0, app.pendingTorrentNext.nd);

							// Each key keeps its first id, so a later notification for the same
							// torrent replaces the earlier one.
							state.notificationId = nextNotificationId++;
							// Keyed by pk, which was just set to objects[i], so the lookup with
							// objects[i] above finds it next time.
							app.torrentDataStates.put(app.pendingTorrentNext.pk, state);

							notify = true;
						}

						if (notify) {
							String title = objects[i];
							int notificationId = state.notificationId;

							// Any failure while building or posting is swallowed so one bad
							// notification does not stop the remaining events; failures of notify
							// itself are logged first.
							try {
								Context context = getApplicationContext();

								Intent intent = new Intent(context, MainActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

								Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

								// This channel id must match the event channel that onStartCommand
								// creates on Android 8.0 and later.
								NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "ptorrent_event_notification_channel");
								builder
									.setContentIntent(pendingIntent)
									.setWhen(System.currentTimeMillis())
									.setSmallIcon(R.drawable.ic_completed)
									.setAutoCancel(true)
									.setContentTitle(getString(R.string.download_finished))
									.setContentText(title)
									.setSound(soundUri)
									.setVibrate(new long[] { 500, 500, 500, 500 })
									.setDefaults(16);
								Notification notification = builder.build();
								try {
									notificationManager.notify(notificationId, notification);
								} catch (RuntimeException e) {
									PTorrentApplication.logError(e);
								}
							} catch (Throwable e) {}
						}
					}

					// Runs whether or not the notification preference is on.
					scanMediaFiles();

					// Starts only when the user enabled it and no activity is currently active.
					if (app.shutdownAfterCompleted && app.noActiveActivities()) {
						app.new TorrentCompletionTask().execute(new String[] { objects[i] });
					}
					break;
				}
				// Events 3 to 5 go to actionListener with their code; without a listener, 4 and 5
				// become the returned message and 3 is dropped.
				case 3:
				case 4:
				case 5:
					if (actionListener != null) {
						actionListener.onTorrentAction(objects[i], events[i]);
					} else {
						switch (events[i]) {
							case 4:
								message = getString(R.string.error_downloading_metadata);
								break;
							case 5:
								message = getString(R.string.torrent_already_added);
								break;
						}
					}
					break;
			}
		}
		return message;
	}

	/**
	 * Runs once, from onCreate. The background half loads preferences, configures the native side,
	 * loads torrents, registers receivers, goes foreground, handles a magnet or torrent-file start
	 * intent and starts the tick loop; the main-thread half shows the magnet toast.
	 */
	private final class StartupTask extends AsyncTask<Integer, Void, Void> {

		/**
		 * Result text of a magnet add, shown by onPostExecute.
		 */
		String message = "";
		/**
		 * Stays true unless a magnet intent sets it, so onPostExecute shows a toast only after an
		 * unpaused magnet add. The file branch leaves this field true.
		 */
		boolean startPaused = true;

		@Override
		protected final Void doInBackground(Integer... params) {
			app.initPreferences();
			app.initializeOnce();

			// Marks the app licensed only when the lite resource string equals "lite".
			if ("lite".equals(getString(R.string.ptorrent_lite))) {
				app.markLicensed();
			}

			PTorrentApplication.AppSettings settings = app.settings;

			boolean default_shutdown_after_completed = getResources().getBoolean(R.bool.pref_default_pause_on_low_battery);
			// handleActions checks this before starting TorrentCompletionTask.
			app.shutdownAfterCompleted = preferences.getBoolean(
				getString(R.string.pref_key_shutdown_after_completed), default_shutdown_after_completed
			);

			String default_app_battery_mode = getResources().getString(R.string.pref_default_low_battery_action_type);
			// The stored string is parsed as an index into the battery-mode values; a non-numeric
			// value makes parseInt throw and an out-of-range one throws on the array access,
			// either ending doInBackground with an exception.
			app.batteryMode = PTorrentApplication.BatteryModeFlags.getBatteryModeValues()[Integer.parseInt(
				preferences.getString(getString(R.string.pref_key_action_on_low_battery), default_app_battery_mode)
			)];

			int default_app_battery_level = getResources().getInteger(R.integer.pref_default_low_battery_level);
			app.lowBatteryLevel = preferences.getInt(
				getString(R.string.pref_key_low_battery_level), default_app_battery_level
			);

			boolean default_tab_peer_debug = getResources().getBoolean(R.bool.pref_default_tab_peers_show_debug_flags);
			app.showPeerDebugFlags = preferences.getBoolean(
				getString(R.string.pref_key_tab_peers_show_debug_flags), default_tab_peer_debug
			);

			boolean default_tab_peer_sorting = getResources().getBoolean(R.bool.pref_default_tab_peers_enable_sorting_of_peers);
			settings.di = preferences.getBoolean(
				getString(R.string.pref_key_tab_peers_enable_sorting_of_peers), default_tab_peer_sorting
			);

			boolean default_app_enable_scheduling = getResources().getBoolean(R.bool.pref_default_enable_scheduling);
			// runUpdate checks this switch on every tick.
			app.schedulingEnabled = preferences.getBoolean(
				getString(R.string.pref_key_enable_scheduling), default_app_enable_scheduling
			);

			// Times are stored as epoch milliseconds and only their local hour and minute are
			// kept, as minutes since midnight: a stored 07:30 becomes 7 * 60 + 30 = 450. A stored
			// 0 means unset and gives minute 0.
			long scheduleStartTime = preferences.getLong(getString(R.string.pref_key_enable_scheduling_start_time), 0);
			if (scheduleStartTime != 0) {
				Calendar startTime = new GregorianCalendar();
				startTime.setTimeInMillis(scheduleStartTime);

				app.scheduleStartMinute = startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);
			} else {
				app.scheduleStartMinute = 0; // 12 AM
			}

			long scheduleEndTime = preferences.getLong(getString(R.string.pref_key_enable_scheduling_end_time), 0);
			if (scheduleEndTime != 0) {
				Calendar endTime = new GregorianCalendar();
				endTime.setTimeInMillis(scheduleEndTime);

				app.scheduleEndMinute = endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
			} else {
				app.scheduleEndMinute = 0;  // 12 AM
			}

			int default_settings_num_active_downloads = getResources().getInteger(R.integer.pref_default_max_active_downloads);
			settings.vj = preferences.getInt(
				getString(R.string.pref_key_maxActiveDownloads), default_settings_num_active_downloads
			);

			int default_settings_num_active_seeds = getResources().getInteger(R.integer.pref_default_max_active_seeds);
			settings.np = preferences.getInt(
				getString(R.string.pref_key_maxActiveSeeds), default_settings_num_active_seeds
			);

			String defaultSaveDirPath = getResources().getString(R.string.pref_default_save_dir_path);
			settings.kf = preferences.getString(getString(R.string.pref_key_default_save_dir), defaultSaveDirPath);

			boolean default_settings_move_completed = getResources().getBoolean(R.bool.pref_default_move_completed_torrent);
			settings.pa = preferences.getBoolean(getString(R.string.pref_key_move_completed_torrent), default_settings_move_completed);

			String defaultCompletedDirPath = getResources().getString(R.string.pref_default_completed_dir_path);
			settings.ku = preferences.getString(getString(R.string.pref_key_default_completed_dir), defaultCompletedDirPath);

			boolean default_settings_watch_incoming_directory = getResources().getBoolean(R.bool.pref_default_watch_incoming_dir);
			settings.re = preferences.getBoolean(
						getString(R.string.pref_key_watch_incoming_directory), default_settings_watch_incoming_directory
			);

			String defaultIncomingDirPath = getResources().getString(R.string.pref_default_incoming_dir_path);
			settings.hu = preferences.getString(getString(R.string.pref_key_default_incoming_dir), defaultIncomingDirPath);

			String default_settings_network_usage = getResources().getString(R.string.pref_default_network_usage);
			settings.ga = Integer.parseInt(
				preferences.getString(getString(R.string.pref_key_networkUsage), default_settings_network_usage)
			);
			// The parsed network-usage value doubles as an index into the network-type values, so
			// it must lie within that array.
			app.networkType = PTorrentApplication.NetworkTypeFlags.getNetworkTypeValues()[settings.ga];

			String defaultDownloadLimit = getResources().getString(R.string.pref_default_download_limit);
			settings.vc = Integer.parseInt(preferences.getString(getString(R.string.pref_key_downloadLimit), defaultDownloadLimit));

			String defaultUploadLimit = getResources().getString(R.string.pref_default_upload_limit);
			settings.hk = Integer.parseInt(preferences.getString(getString(R.string.pref_key_uploadLimit), defaultUploadLimit));

			int default_settings_max_open_connection = getResources().getInteger(R.integer.pref_default_max_open_connection);
			settings.gn = preferences.getInt(getString(R.string.pref_key_maxOpenConnection), default_settings_max_open_connection);

			int default_settings_max_incoming_connection = getResources().getInteger(R.integer.pref_default_max_incoming_connection);
			settings.ki = preferences.getInt(
				getString(R.string.pref_key_maxIncomingConnection), default_settings_max_incoming_connection
			);

			int default_settings_max_connection_per_torrent = getResources().getInteger(R.integer.pref_default_max_connection_per_torrent);
			settings.gm = preferences.getInt(
				getString(R.string.pref_key_maxConnectionsPerTorrent), default_settings_max_connection_per_torrent
			);

			String defaultListeningPort = getResources().getString(R.string.pref_default_listening_port);
			settings.rj = Integer.parseInt(
				preferences.getString(getString(R.string.pref_key_listening_port), defaultListeningPort)
			);
			// Ports outside 1024 to 65535 fall back to the resource default; a stored 80, for
			// example, is replaced, and the write-back after su persists the corrected number.
			if ((settings.rj < 1024) || (settings.rj > 65535)) {
				settings.rj = Integer.parseInt(defaultListeningPort);
			}

			boolean default_settings_random_listening_port = getResources().getBoolean(R.bool.pref_default_random_port);
			settings.ne = preferences.getBoolean(getString(R.string.pref_key_random_port), default_settings_random_listening_port);

			String default_settings_encryption_level = getResources().getString(R.string.pref_default_encryption_level);
			settings.sr = Integer.parseInt(
				preferences.getString(getString(R.string.pref_key_encryption_level), default_settings_encryption_level)
			);

			boolean default_settings_use_dht = getResources().getBoolean(R.bool.pref_default_dht);
			settings.zv = preferences.getBoolean(getString(R.string.pref_key_dht), default_settings_use_dht);

			boolean default_settings_use_utp = getResources().getBoolean(R.bool.pref_default_uTP);
			settings.un = preferences.getBoolean(getString(R.string.pref_key_utp), default_settings_use_utp);

			boolean default_settings_use_pex = getResources().getBoolean(R.bool.pref_default_PeX);
			settings.pe = preferences.getBoolean(getString(R.string.pref_key_pex), default_settings_use_pex);

			boolean default_settings_use_local_peer_discovery = getResources().getBoolean(R.bool.pref_default_local_peer_discovery);
			settings.ds = preferences.getBoolean(
				getString(R.string.pref_key_local_peer_discovery), default_settings_use_local_peer_discovery
			);

			boolean default_settings_use_unpnp = getResources().getBoolean(R.bool.pref_default_UPnP);
			settings.si = preferences.getBoolean(getString(R.string.pref_key_unpnp), default_settings_use_unpnp);

			boolean default_settings_use_natpmp = getResources().getBoolean(R.bool.pref_default_Nat_Pmp);
			settings.rk = preferences.getBoolean(getString(R.string.pref_key_nat_pmp), default_settings_use_natpmp);

			boolean default_settings_use_proxy = getResources().getBoolean(R.bool.pref_default_use_proxy);
			settings.xt = preferences.getBoolean(getString(R.string.pref_key_proxy), default_settings_use_proxy);

			settings.rt = preferences.getString(getString(R.string.pref_key_hostname), "");

			String default_settings_proxy_port = getResources().getString(R.string.pref_default_proxy_port);
			settings.gp = Integer.parseInt(preferences.getString(getString(R.string.pref_key_proxy_port), default_settings_proxy_port));

			boolean default_settings_force_proxy = getResources().getBoolean(R.bool.pref_default_force_proxy_peer_connection);
			settings.ty = preferences.getBoolean(
				getString(R.string.pref_key_force_proxy_peer_connection), default_settings_force_proxy
			);

			String default_settings_proxy_type = getResources().getString(R.string.pref_default_proxy_type);
			settings.hg = Integer.parseInt(preferences.getString(getString(R.string.pref_key_proxy_type), default_settings_proxy_type));

			settings.vb = preferences.getString(getString(R.string.pref_key_proxy_username), "");

			settings.fb = preferences.getString(getString(R.string.pref_key_proxy_password), "");

			settings.du = app.defaultStorage.directory.getAbsolutePath();

			settings.kn = "1.7.8";

			// su runs only after every settings field above is filled.
			app.getReadLock().lock();
			try {
				su(settings);
			} finally {
				app.getReadLock().unlock();
			}

			// Stored as a string, the form the preference is read in above.
			preferencesEditor.putString(getString(R.string.pref_key_listening_port), Integer.toString(settings.rj));
			preferencesEditor.apply();

			// Torrents load only after su has received the settings.
			app.loadTorrents();

			{
				IntentFilter filter = new IntentFilter(getString(R.string.connectivity));
				registerReceiver(networkReceiver, filter);
			}
			{
				IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				registerReceiver(batteryReceiver, filter);
			}

			// Clears notifications left from an earlier run, then posts the status notification
			// under id 1 and makes it the foreground notification with the same id.
			notificationManager.cancelAll();

			showNotification(false);
			if (notificationBuilder.build() != null) {
				startForeground(1, notificationBuilder.build());
			}

			// scheduleTick posts nothing until this is true, so ticks requested earlier by
			// onStartCommand are ignored and the call at the end of this task starts the loop.
			app.running = true;

			if (startIntent != null) {
				String action = startIntent.getAction();
				if (action != null) {
					// Action ib adds a magnet URI, using the path variant when extra nd is
					// present; action kg adds a torrent file with its options and per-file
					// priorities.
					if (action.equals("ib")) {
						String magnetUri = startIntent.getStringExtra("ii");
						boolean includeTorrentFile = startIntent.getBooleanExtra("qd", false);
						startPaused = startIntent.getBooleanExtra("ie", false);

						String path = startIntent.getStringExtra("nd");
						if (path != null) {
							message = app.decodeMagnetUrlWithPath(magnetUri, includeTorrentFile, startPaused, path);
						} else {
							message = app.decodeMagnetUrl(magnetUri, includeTorrentFile, startPaused);
						}
					} else if (action.equals("kg")) {
						String file = startIntent.getStringExtra("ba");
						boolean sequentialDownload = startIntent.getBooleanExtra("mi", false);
						String saveStorage = startIntent.getStringExtra("na");
						int priority = startIntent.getIntExtra("lo", 3);
						int dataFileCount = startIntent.getIntExtra("do", 0);
						Bundle bundle = startIntent.getExtras();
						int[] priorityList = bundle.getIntArray("ee");

						app.addTorrentFile(file, sequentialDownload, saveStorage, priority, dataFileCount, priorityList);
					}
				}
				// Cleared so the same intent is not handled again.
				startIntent = null;
			}

			scheduleTick();
			lastTickTime = System.currentTimeMillis() + oneSecondMs;

			return null;
		}

		@Override
		protected final void onPostExecute(Void result) {
			if (!startPaused) {
				Toast.makeText(
					getApplicationContext(), getString(R.string.magnet_url) + getString(R.string.colon) + message, Toast.LENGTH_SHORT
				).show();
			}
		}
	}

	private final class UpdateTask extends AsyncTask<Void, Void, Void> {

		String message = "";

		/**
		 * Background half of a tick. The order matters: requested values are copied in, schedule
		 * and pause state are settled, then ta runs and its events, speed samples and save
		 * requests are handled.
		 */
		private Void runUpdate() {
			app.nextStats.tf = app.getMaxTorrents();
			app.pendingTorrentNext.py = app.getProgressMode();

			// With flag bit 2 set, values the application keeps under pathLock are copied into
			// pendingTorrentNext for whichever progress mode is active, compared against each mode
			// constant minus one.
			if ((app.flags & 2) != 0) {
				if (app.pendingTorrentNext.py == PTorrentApplication.ProgressModeFlags.PROGRESS_RANGE - 1) {
					app.pathLock.lock();
					try {
						app.pendingTorrentNext.co = app.requestedCo;
						app.pendingTorrentNext.jw = app.requestedJw;

						PTorrentApplication.logMessage(
							"At:jw:" + app.pendingTorrentNext.jw +
							",co:" + app.pendingTorrentNext.co +
							",bn:" + app.pendingTorrentNext.bn +
							",bo:" + app.pendingTorrentNext.bo +
							",xi:" + app.pendingTorrentNext.xi +
							",id:" + app.pendingTorrentNext
						);
					} finally {
						app.pathLock.unlock();
					}
				}

				if (app.pendingTorrentNext.py == PTorrentApplication.ProgressModeFlags.PROGRESS_MAP - 1) {
					app.pathLock.lock();
					try {
						app.pendingTorrentNext.ks = app.requestedKs;
						app.pendingTorrentNext.ta = app.requestedTa;
						// re is reallocated only when missing or of a different length than
						// requested, so the same array is reused across ticks.
						if ((app.pendingTorrentNext.re == null) ||
							(app.pendingTorrentNext.re.length != app.requestedReLength)) {

							PTorrentApplication.logMessage(
								"At:ks:" + app.pendingTorrentNext.ks +
								",ta:" + app.pendingTorrentNext.ta +
								",tp:" + app.requestedReLength
							);

							app.pendingTorrentNext.re = new int[app.requestedReLength];
						}
					} finally {
						app.pathLock.unlock();
					}
				}
			}

			boolean pause = false;
			// The schedule is a window of minutes since midnight in which downloads run. When end
			// >= start it lies within one day: with start 540 and end 1020, minute 1080 pauses and
			// scheduledMinutes = (540 + 1440 - 1080) % 1440 = 900, the minutes until 09:00. Equal
			// start and end pause every minute.
			if (app.schedulingEnabled) {
				app.calendar.setTimeInMillis(System.currentTimeMillis());
				int currentMinutes = app.calendar.get(Calendar.HOUR_OF_DAY) * 60 + app.calendar.get(Calendar.MINUTE);
				if (app.scheduleEndMinute >= app.scheduleStartMinute) {
					pause = (currentMinutes < app.scheduleStartMinute) || (currentMinutes >= app.scheduleEndMinute);
				} else {
					// When end < start the window crosses midnight: with start 1320 and end 360,
					// minute 720 pauses and scheduledMinutes = (1320 + 1440 - 720) % 1440 = 600,
					// the minutes until 22:00.
					pause = (currentMinutes >= app.scheduleEndMinute) && (currentMinutes < app.scheduleStartMinute);
				}
				if (pause) {
					app.scheduledMinutes = (app.scheduleStartMinute + (1440 - currentMinutes)) % 1440;
				}
			}

			if (app.scheduledPause != pause) {
				app.scheduledPause = pause;
				app.beginOperation();
			}

			// When operations are pending, the download switch is recomputed from every pause
			// reason and passed to rm, and then the operation count is reset under operationLock;
			// during shutdown only the reset happens.
			if (app.hasActiveOperations()) {
				if (!app.shutdownInProgress) {
					app.getReadLock().lock();
					try {
						app.downloadsEnabled =
							!(app.pausedByUser || !app.networkAvailable || app.lowBatteryPaused || app.scheduledPause ||
							!app.eulaAccepted || !app.storagePermitted || !app.proLicensed);
						app.rm(app.downloadsEnabled);
					} finally {
						app.getReadLock().unlock();
					}
				}
				app.operationLock.lock();
				try {
					app.operationCount = 0;
				} finally {
					app.operationLock.unlock();
				}
			}

			// During shutdown the native tick, event handling, speed samples and saving are all
			// skipped.
			if (!app.shutdownInProgress) {
				app.getReadLock().lock();
				try {
					ta(
						app.flags,
						app.stats,
						app.nextStats,
						app.pendingTorrentNext,
						app.pathTableNext,
						app.torrentStateNext
					);
				} finally {
					app.getReadLock().unlock();
				}

				// app.stats.xu is the event count; zeroing it after handling keeps the same events
				// from being handled on the next tick.
				if (app.stats.xu != 0) {
					message = handleActions(app.stats.on, app.stats.pk, app.stats.xu);
					app.stats.xu = 0;
				}

				downloadingCount = app.stats.iz;
				seedingCount = app.stats.uy;

				app.updateStatusText();

				// Samples are due once per second. With lastTickTime T and now T+3500, the loop
				// records four times, leaving lastTickTime at T+4000; if now is within (T,
				// T+1000], one sample is recorded, otherwise none. Every catch-up sample repeats
				// the current speeds.
				long now = System.currentTimeMillis();
				if (now > lastTickTime + oneSecondMs) {
					do {
						app.recordSpeed(app.stats.mt, app.stats.oi);
						lastTickTime += oneSecondMs;
					} while (now > lastTickTime);
				} else if (now > lastTickTime) {
					app.recordSpeed(app.stats.mt, app.stats.oi);
					lastTickTime += oneSecondMs;
				}

				// torrentListChanges is raised by event 1 in handleActions. Torrents are saved at
				// most once per tick, however many such events arrived.
				if (app.torrentListChanges > 0) {
					app.saveTorrents();
					app.torrentListChanges = 0;
				}
			}

			return null;
		}

		@Override
		protected final Void doInBackground(Void... params) { return runUpdate(); }

		@Override
		protected final void onPostExecute(Void result) {
			if (!app.shutdownInProgress) {
				if (!message.isEmpty()) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}

				if (updateListener != null) {
					updateListener.onUpdated();
				}

				// onUpdateStart fires once when any flag bit is set, before the per-bit copies and
				// callbacks.
				if (app.flags != 0) {
					if (stateListener != null) {
						stateListener.onUpdateStart();
					}
					if ((app.flags & 1) != 0) {
						// Copies element by element into the existing arrays of currentStats, up
						// to the source's kg, so each destination array must be at least that
						// long; the count is copied after the entries.
						PTorrentApplication.TorrentTable from = app.nextStats, to = app.currentStats;
						for (int i = 0; i < from.kg; i++) {
							to.ms[i] = from.ms[i]; to.se[i] = from.se[i]; to.po[i] = from.po[i]; to.eg[i] = from.eg[i];
							to.wf[i] = from.wf[i]; to.al[i] = from.al[i]; to.rr[i] = from.rr[i]; to.ji[i] = from.ji[i];
							to.db[i] = from.db[i]; to.kt[i] = from.kt[i]; to.th[i] = from.th[i]; to.bm[i] = from.bm[i];
							to.we[i] = from.we[i]; to.xd[i] = from.xd[i]; to.rt[i] = from.rt[i]; to.ad[i] = from.ad[i];
							to.au[i] = from.au[i]; to.uf[i] = from.uf[i]; to.gt[i] = from.gt[i]; to.df[i] = from.df[i];
						}
						to.kg = from.kg;
						if (stateListener != null) {
							stateListener.onTorrentsUpdated();
						}
					}
					if ((app.flags & 2) != 0) {
						if (stateListener != null) {
							stateListener.onSessionUpdated();
						}
					}
					if ((app.flags & 4) != 0) {
						// Same element-wise copy for the peer tables, bounded by the source's mg.
						PTorrentApplication.TorrentHashList from = app.pathTableNext, to = app.pathTableCurrent;
						for (int i = 0; i < from.mg; i++) {
							to.ax[i] = from.ax[i]; to.jy[i] = from.jy[i]; to.ly[i] = from.ly[i]; to.zz[i] = from.zz[i]; to.qm[i] = from.qm[i];
						}
						to.mg = from.mg;
						if (stateListener != null) {
							stateListener.onPeersUpdated();
						}
					}

					if ((app.flags & 8) != 0) {
						// Same element-wise copy for the stats tables, bounded by pq, and nx is
						// copied as well.
						PTorrentApplication.TorrentStatsSnapshot from = app.torrentStateNext, to = app.torrentStateCurrent;
						for (int i = 0; i < from.pq; i++) {
							to.ba[i] = from.ba[i]; to.xa[i] = from.xa[i]; to.iz[i] = from.iz[i]; to.nn[i] = from.nn[i];
						}
						to.pq = from.pq;
						to.nx = from.nx;
						if (stateListener != null) {
							stateListener.onStatsUpdated();
						}
					}
				}

				// Title and text of the current builder are replaced each tick and reposted under
				// id 1, which updates the foreground notification in place.
				StringBuilder statusText = app.statusText;
				notificationBuilder.setContentTitle(statusText.toString());
				notificationBuilder.setContentText(
					getString(R.string.notification_downloading) + getString(R.string.colon_space) + downloadingCount + getString(R.string.space) +
					getString(R.string.notification_seeding)     + getString(R.string.colon_space) + seedingCount
				);

				try {
					notificationManager.notify(1, notificationBuilder.build());
				} catch (RuntimeException e) {
					PTorrentApplication.logError(e);
				}
			}

			// The tick loop is re-armed only here. It goes on while shutting down, with runUpdate
			// leaving the session alone, so that ticking resumes when charging aborts a low-battery
			// shutdown.
			tickLock.lock();
			try {
				tickScheduled = false;
				// A missed tick means a request came while this update ran, so the next one
				// follows after 20 ms rather than one second.
				if (missedTicks > 0) {
					missedTicks = 0;
					PTorrentApplication.logMessage("gt col");

					handler.postDelayed(tickRunnable, pollIntervalMs);
				} else {
					handler.postDelayed(tickRunnable, oneSecondMs);
				}
			} finally {
				tickLock.unlock();
			}
		}
	}

	/**
	 * Posts a tick after 20 ms, but only once startup has set app.running; tickRunnable itself
	 * guards against overlapping updates.
	 */
	public void scheduleTick() {
		if (app.running) {
			handler.postDelayed(tickRunnable, pollIntervalMs);
		}
	}

	/**
	 * Builds a fresh status-channel notification and posts it under id 1, the foreground id. In
	 * shutdown mode it offers only a force-shutdown action with shutting-down texts; otherwise a
	 * shutdown action plus pause or resume, chosen by app.pausedByUser. Each action is a
	 * PendingIntent aimed back at this service, where onStartCommand matches its action string,
	 * and tapping the body opens MainActivity.
	 */
	final void showNotification(boolean shutdownMode) {
		notificationBuilder = new NotificationCompat.Builder(this, "ptorrent_status_notification_channel");
		notificationBuilder.setSmallIcon(R.drawable.ic_stat_ptorrent);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);

		{
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), getString(R.string.package_my_service));

			String label;
			if (shutdownMode) {
				label = getString(R.string.notification_force_shutdown);
				intent.setAction(getString(R.string.action_intent_force_shutdown));
				// Below Android 4.2 the title asks the user to tap to force shutdown.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
					notificationBuilder.setContentTitle(getString(R.string.notification_title_click_to_force_shutdown));
				} else {
					notificationBuilder.setContentTitle(getString(R.string.notification_title_shutting_down));
				}
				notificationBuilder.setContentText(getString(R.string.notification_text_shutting_down));
			} else {
				label = getApplicationContext().getString(R.string.notification_shutdown);
				intent.setAction(getString(R.string.action_intent_shutdown));
			}
			PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
			notificationBuilder.addAction(R.drawable.ic_power_settings_new_white_24dp, label, pendingIntent);
		}

		if (!shutdownMode) {
			Intent intent = new Intent();
			intent.setClassName(getApplicationContext().getPackageName(), getString(R.string.package_my_service));

			if (app.pausedByUser) {
				intent.setAction(getString(R.string.action_intent_resume));
				PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
				notificationBuilder.addAction(
					R.drawable.ic_play_arrow_white_24dp,
					getApplicationContext().getString(R.string.notification_resume),
					pendingIntent
				);
			} else {
				intent.setAction(getString(R.string.action_intent_pause));
				PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
				notificationBuilder.addAction(
					R.drawable.ic_pause_white_24dp,
					getApplicationContext().getString(R.string.notification_pause),
					pendingIntent
				);
			}
		}

		Intent notificationIntent = new Intent(this, com.dravetor.ptorrent.MainActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		try {
			notificationManager.notify(1, notificationBuilder.build());
		} catch (RuntimeException e) {
			PTorrentApplication.logError(e);
		}
	}

	/**
	 * Sets app and the preferences before starting StartupTask, which reads both.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		app = (PTorrentApplication) getApplication();

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();

		new StartupTask().execute(0);
	}

	/**
	 * Runs on every start request. On Android 8.0 and later both channels are created before
	 * notifications use their ids; the status channel ends at low importance while the event
	 * channel stays at default.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "ptorrent_status_notification_channel";
			String channelName = "PTorrent Notifications";

			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

			channel.setDescription("Channel description");
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[] { 500, 500, 500, 500 });
			channel.enableVibration(true);
			channel.setImportance(NotificationManager.IMPORTANCE_LOW);

			notificationManager.createNotificationChannel(channel);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = "ptorrent_event_notification_channel";
			String channelName = "PTorrent Notifications";

			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);

			channel.setDescription("Channel description");
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.setVibrationPattern(new long[] { 500, 500, 500, 500 });
			channel.enableVibration(true);

			notificationManager.createNotificationChannel(channel);
		}

		lastStartId = startId;
		// Stored for StartupTask, which handles a magnet or torrent-file start action and clears
		// it.
		startIntent = intent;

		if (startIntent != null) {
			String v = intent.getAction();
			if (v != null) {
				// Force shutdown stops the service, which leads to onDestroy; the other actions
				// update shutdown or pause state, rebuild the notification in the matching mode
				// and request a prompt tick.
				if (v.equals(getString(R.string.action_intent_force_shutdown))) {
					stopService(new Intent(app, MyService.class));
				} else {
					if (v.equals(getString(R.string.action_intent_shutdown))) {
						showNotification(true);
						app.startShutdownWait();
					} else if (v.equals(getString(R.string.action_intent_pause))) {
						app.setPausedByUser(true);
						showNotification(app.shutdownInProgress);
					} else if (v.equals(getString(R.string.action_intent_resume))) {
						app.setPausedByUser(false);
						showNotification(app.shutdownInProgress);
					}
					scheduleTick();
				}
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed, and such
		// restarts deliver a null intent, which skips the action handling above.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Stops ticking, unregisters both receivers, logging the exception thrown for one that was
	 * never registered, clears notifications, leaves the foreground and then ends the whole
	 * process with System.exit(0).
	 */
	@Override
	public void onDestroy() {
		PTorrentApplication.logMessage("onDestroy()");
		handler.removeCallbacks(tickRunnable);
		try {
			unregisterReceiver(networkReceiver);
		} catch (Exception e) {
			PTorrentApplication.logError(e);
		}
		try {
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
			PTorrentApplication.logError(e);
		}
		if ("lite".equals(app.getString(R.string.ptorrent_lite)) && app.showAds) {
			app.preferencesEditor.putLong(app.getString(R.string.pref_key_cur_ads_display_time_val), app.adDisplayTime);
			// commit writes synchronously, so the value is stored before System.exit ends the
			// process below.
			app.preferencesEditor.commit();
		}
		notificationManager.cancelAll();
		stopForeground(true);
		stopSelf();

		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Called on the main thread after every tick that runs while no shutdown is in progress.
	 */
	public interface UpdateListener {
		public void onUpdated();
	}

	/**
	 * Called on the main thread after a tick: onUpdateStart first, then one callback for each flag
	 * bit whose tables were just copied.
	 */
	public interface StateChangeListener {
		public void onUpdateStart();
		public void onTorrentsUpdated();
		public void onSessionUpdated();
		public void onPeersUpdated();
		public void onStatsUpdated();
	}

	/**
	 * Receives events 3 to 5 with the torrent key and the event code; while it is set, those
	 * events produce no toast.
	 */
	public interface TorrentActionListener {
		public void onTorrentAction(String pathKey, int action);
	}
}
