/*
 * Robolectric tests that drive MainActivity, FileBrowserActivity and AddUrlTask as a user would,
 * then check what the app makes of the answers from the Engine session behind
 * ShadowPTorrentApplication and ShadowMyService. Each test adds work (magnet links, .torrent
 * files, feed URLs) and lets ticks run so that the torrent table in app().currentStats is
 * refilled. It then checks that table along with toasts, notifications, media scans, saved
 * preferences and service starts and stops. addTorrentFile and loadTorrents are called on their
 * own threads, and each pump names the condition the test waits for.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class TorrentJobsTest extends AppTestSupport {

	/**
	 * Forty hex digits, the length of a SHA-1 info-hash in hex; Engine.parseMagnet lowercases the
	 * btih value, so HASH.toUpperCase() names the same torrent.
	 */
	static final String HASH = "0123456789abcdef0123456789abcdef01234567";

	void addMagnet(MainActivity activity, String link) {
		activity.addMagnet(link);
		// The result of the add shows up only as a toast with the "Magnet URL" prefix, so the
		// helper waits for it before the caller checks the text.
		pump(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Magnet URL"));
	}

	@Test
	public void magnetLinkIsAddedOnceAndABadOneGivesTheErrorText() {
		MainActivity activity = startApp();
		addMagnet(activity, "magnet:?xt=urn:btih:" + HASH + "&dn=Some%20Film");
		assertEquals("Magnet URL:Some Film", ShadowToast.getTextOfLatestToast());
		ticks(2);
		// Magnet torrents stay in downloading_metadata, because Engine.status gives that for every
		// magnet and no metadata ever arrives.
		assertEquals(1, app().currentStats.kg);
		assertEquals("Some Film", app().currentStats.se[0]);
		assertEquals(PTorrentApplication.TorrentStatus.downloading_metadata.ordinal(), app().currentStats.kt[0]);

		ShadowToast.reset();
		// Same hash in upper case: the session finds the existing torrent and raises event 5
		// instead of adding, so the count below stays 1.
		addMagnet(activity, "magnet:?xt=urn:btih:" + HASH.toUpperCase() + "&dn=Again");
		pump(() -> "Torrent already added".equals(ShadowToast.getTextOfLatestToast()));
		ticks(1);
		assertEquals(1, app().currentStats.kg);

		ShadowToast.reset();
		// No xt parameter, so parseMagnet gives null and jp answers the error_decoding_magnet_url
		// string, which the toast shows after its prefix.
		addMagnet(activity, "magnet:?dn=NoHash");
		assertEquals("Magnet URL:Error decoding the magnet URL", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void magnetStartActionAddsTheLinkAtStartUp() {
		// No addMagnet call in this test; the toast can only come from the link in this
		// ACTION_VIEW launch intent.
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("magnet:?xt=urn:btih:" + HASH + "&dn=Start"));
		Robolectric.buildActivity(MainActivity.class, view).setup();
		startService();
		pump(() -> "Magnet URL:Start".equals(ShadowToast.getTextOfLatestToast()));
		ticks(2);
		assertEquals("Start", app().currentStats.se[0]);
	}

	FileBrowserActivity browse(File dir) {
		// Starts the browser in dir with ".torrent" under "ku", so only files with that ending are
		// listed.
		Intent intent = new Intent("un").putExtra("ai", dir.getPath()).putExtra("ku", ".torrent");
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
		// Waits for the listing to be loaded before entries is read.
		pump(() -> browser.currentDirectory != null);
		return browser;
	}

	void click(FileBrowserActivity browser, String name) {
		for (int i = 0; i < browser.entries.size(); i++) {
			// Clicks the row at the entry's index, so entries must be in the same order as the
			// rows of fileListView; a name that is not listed fails the test with that name.
			if (browser.entries.get(i).name.equals(name)) {
				ListView list = browser.findViewById(R.id.fileListView);
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void torrentFileIsAddedThroughTheFileBrowserAndABrokenOneToasts() throws Exception {
		startApp();
		File dir = temp.newFolder("torrents");
		torrentFile(dir, "a.txt", 5);
		Files.write(new File(dir, "broken.torrent").toPath(), "not bencode".getBytes());
		Files.write(new File(dir, "notes.txt").toPath(), "skip".getBytes());
		FileBrowserActivity browser = browse(dir);
		// Three files were written, but notes.txt lacks the .torrent ending, so only a.txt.torrent
		// and broken.torrent are listed.
		assertEquals(2, browser.entries.size());

		click(browser, "a.txt.torrent");
		pump(() -> app().currentStats.kg == 1);
		assertEquals("a.txt", app().currentStats.se[0]);
		assertEquals(saveDir.getPath(), app().currentStats.po[0]);

		click(browser, "broken.torrent");
		// "not bencode" fails to parse, so no torrent is added and the app toasts an "Error
		// loading file" message instead.
		pump(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Error loading file"));
	}

	@Test
	public void torrentFileStartsTheServiceWhenItIsNotRunning() throws Exception {
		startApp();
		// With an empty list of running services, the app must start MyService itself (action
		// "kg") before the torrent can be added; startService() below then lets the ticks report
		// it.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
		File dir = temp.newFolder("torrents");
		torrentFile(dir, "b.bin", 3);
		click(browse(dir), "b.bin.torrent");
		pump(() -> shadowOf(app()).peekNextStartedService() != null);
		assertEquals("kg", shadowOf(app()).peekNextStartedService().getAction());
		startService();
		ticks(2);
		assertEquals("b.bin", app().currentStats.se[0]);
	}

	@Test
	public void urlIsAddedAndUpdated() {
		MainActivity activity = startApp();
		ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("url", "http://feeds.example/a"));
		activity.onDrawerItemSelected(2);
		pump(() -> "Added URL:http://feeds.example/a".equals(ShadowToast.getTextOfLatestToast()));
		// Drawer item 2 adds the URL from the clipboard, which the stub's ex stores once in
		// engine.urls.
		assertTrue(ShadowPTorrentApplication.engine().urls.contains("http://feeds.example/a"));

		UrlRequest update = new UrlRequest();
		update.url = "http://feeds.example/a";
		update.newUrl = "http://feeds.example/b";
		update.actionType = PTorrentApplication.SortOrderFlags.SORT_ORDER_B;
		update.activity = activity;
		AddUrlTask updateTask = new AddUrlTask();
		updateTask.app = app();
		// With newUrl set and SORT_ORDER_B, the task updates the URL; zy replaces it in place, so
		// index 0 then holds the new URL.
		updateTask.execute(update);
		pump(() -> "Updated URL:http://feeds.example/b".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("http://feeds.example/b", ShadowPTorrentApplication.engine().urls.get(0));
	}

	@Test
	public void finishedTorrentIsNotifiedOnceScannedAndSaved() throws Exception {
		MainActivity activity = startApp();
		File dir = temp.newFolder("torrents");
		File torrent = torrentFile(dir, "c.txt", 4);
		new Thread(() -> app().addTorrentFile(torrent.getPath(), false, saveDir.getPath(), 0, 1, new int[] {1})).start();
		// The saved torrent count reaching 1 shows that the add on the other thread has finished
		// and been stored.
		pump(() -> prefs().getInt(app().getString(R.string.pref_key_torrent_count), 0) == 1);

		// Four bytes match the 4-byte file, so Engine.complete holds on the next tick, event 2 is
		// raised, and the app notifies and scans c.txt.
		Files.write(new File(saveDir, "c.txt").toPath(), "done".getBytes());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		int before = shadowOf(manager).size();
		pump(() -> shadowOf(manager).size() == before + 1);
		pump(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saveDir.getPath() + "/c.txt"));
		ticks(1);
		assertEquals(PTorrentApplication.TorrentStatus.seeding.ordinal(), app().currentStats.kt[0]);

		// Finishing again with the same file priorities notifies nobody.
		new File(saveDir, "c.txt").delete();
		ticks(2);
		Files.write(new File(saveDir, "c.txt").toPath(), "done".getBytes());
		ticks(3);
		assertEquals(before + 1, shadowOf(manager).size());
	}

	@Test
	public void torrentListIsKeptAcrossARestart() throws Exception {
		MainActivity activity = startApp();
		File torrent = new File(temp.newFolder("torrents"), "d.torrent");
		// Multi-file torrent "d" holding x (1 byte) and y (2 bytes), so the session names its
		// files d/x and d/y.
		Files.write(torrent.toPath(), ("d4:infod5:filesld6:lengthi1e4:pathl1:xeed6:lengthi2e4:pathl1:yeee"
				+ "4:name1:d12:piece lengthi16384e6:pieces20:01234567890123456789ee").getBytes());
		// Added as sequential with priority 2 and file priorities {1, 0}; the asserts below check
		// that these survive the reload.
		new Thread(() -> app().addTorrentFile(torrent.getPath(), true, saveDir.getPath(), 2, 2, new int[] {1, 0})).start();
		addMagnet(activity, "magnet:?xt=urn:btih:" + HASH + "&dn=M");
		pump(() -> prefs().getInt(app().getString(R.string.pref_key_torrent_count), 0) == 2);

		Engine engine = ShadowPTorrentApplication.engine();
		synchronized (engine) {
			// Empties the session under its lock, as a restart would, so loadTorrents must rebuild
			// both torrents from what the app saved.
			engine.torrents.clear();
		}
		Thread load = new Thread(app()::loadTorrents);
		load.start();
		// Joined, so the reload has finished before the session is read.
		load.join();
		assertEquals(2, engine.torrents.size());
		// The order after the reload is not relied on; the torrent that is not a magnet is picked.
		Engine.Torrent files = engine.torrents.get(0).magnet ? engine.torrents.get(1) : engine.torrents.get(0);
		assertArrayEquals(new int[] {1, 0}, files.priorities);
		assertEquals(saveDir.getPath(), files.savePath);
		assertTrue(files.sequential);
		assertEquals(2, files.priority);
		assertEquals(1, engine.torrents.stream().filter(t -> t.magnet && t.name.equals("M")).count());
	}

	@Test
	public void allCompletedShutsTheAppDownWhenThatIsSet() throws Exception {
		// Set before startApp, so the setting is already saved when the app starts.
		prefs().edit().putBoolean(app().getString(R.string.pref_key_shutdown_after_completed), true).commit();
		startApp();
		File torrent = torrentFile(temp.newFolder("torrents"), "e.txt", 2);
		new Thread(() -> app().addTorrentFile(torrent.getPath(), false, saveDir.getPath(), 0, 1, new int[] {1})).start();
		pump(() -> app().currentStats.kg == 1);
		// Two bytes complete the 2-byte e.txt, leaving no torrent unfinished, which leads to the
		// shutdown toast and the service stop.
		Files.write(new File(saveDir, "e.txt").toPath(), "ok".getBytes());
		pump(() -> "All torrents completed, shutting down".equals(ShadowToast.getTextOfLatestToast()));
		pump(() -> shadowOf(app()).getNextStoppedService() != null);
		// The stub's re sets stopped, so this shows the app shut the engine down.
		assertTrue(ShadowPTorrentApplication.engine().stopped);
	}
}
