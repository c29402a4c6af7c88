package com.dravetor.ptorrent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native torrent engine's side of SettingsActivity: each setter hands its value to
 * the application's Engine session; un and rm answer the listening port in use.
 */
@Implements(SettingsActivity.class)
public class ShadowSettingsActivity extends ShadowActivity {

	static void set(String name, Object value) {
		Engine engine = ShadowPTorrentApplication.engine();
		synchronized (engine) {
			engine.values.put(name, value);
		}
	}

	@Implementation protected void ba(boolean enableUnPnP) { set("ba", enableUnPnP); }
	@Implementation protected void dt(int numDownloading) { set("dt", numDownloading); }
	@Implementation protected void fo(int numSeeding) { set("fo", numSeeding); }
	@Implementation protected void ht(boolean enableDHT) { set("ht", enableDHT); }
	@Implementation protected void ie(int numConnections) { set("ie", numConnections); }
	@Implementation protected void jb(int numConnections) { set("jb", numConnections); }
	@Implementation protected void ne(boolean enableSorting) { set("ne", enableSorting); }
	@Implementation protected void on(boolean enablePeX) { set("on", enablePeX); }
	@Implementation protected void pe(boolean prefer) { set("pe", prefer); }
	@Implementation protected void sp(int numConnections) { set("sp", numConnections); }
	@Implementation protected void to(boolean enableLPD) { set("to", enableLPD); }
	@Implementation protected void tr(int value) { set("tr", value); }
	@Implementation protected void ts(int value) { set("ts", value); }
	@Implementation protected void ul(int value) { set("ul", value); }
	@Implementation protected void ya(boolean enableNatPMP) { set("ya", enableNatPMP); }

	@Implementation
	protected void ko(boolean enableWatching, String directory) {
		Engine engine = ShadowPTorrentApplication.engine();
		engine.settings.re = enableWatching;
		engine.settings.hu = directory;
	}

	@Implementation
	protected void ye(boolean enableCompletedTorrent, String path) {
		Engine engine = ShadowPTorrentApplication.engine();
		engine.settings.pa = enableCompletedTorrent;
		engine.settings.ku = path;
	}

	@Implementation
	protected int un(int port) {
		ShadowPTorrentApplication.engine().port = port;
		return port;
	}

	@Implementation
	protected int rm() {
		return ShadowPTorrentApplication.engine().randomPort();
	}
}
