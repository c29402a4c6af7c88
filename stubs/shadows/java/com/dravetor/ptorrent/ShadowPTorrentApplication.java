/*
 * Keeps one Engine session per application, which MyService's shadow reaches through engine(), and
 * answers the application's calls from it. Magnet links and .torrent records are parsed and added,
 * each url is listed once, and snapshots are filled for at most 50 torrents and 2000 files. The
 * methods that only hand over a structure do nothing here.
 */
package com.dravetor.ptorrent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

/**
 * Stand-in for the native torrent engine's side of PTorrentApplication: answers its native methods
 * from an Engine session kept per application.
 */
@Implements(PTorrentApplication.class)
public class ShadowPTorrentApplication extends ShadowApplication {

	@RealObject
	PTorrentApplication app;

	final Engine engine = new Engine();

	/** The session of the running application. */
	static Engine engine() {
		ShadowPTorrentApplication shadow = Shadow.extract(RuntimeEnvironment.getApplication());
		return shadow.engine;
	}

	@Implementation
	protected void pi(PTorrentApplication.AppSettings settings) {
		engine.settings = settings;
	}

	@Implementation
	protected void ic(PTorrentApplication.TorrentFileCache cache) {
	}

	@Implementation
	protected void it(PTorrentApplication.TorrentTable table) {
	}

	@Implementation
	protected void pu(PTorrentApplication.TorrentState state) {
	}

	@Implementation
	protected void an(PTorrentApplication.TorrentHashList hashList) {
	}

	@Implementation
	protected void bz(PTorrentApplication.TorrentStatsSnapshot snapshot) {
	}

	@Implementation
	protected void je(PTorrentApplication.TorrentFileInfo info) {
	}

	@Implementation
	protected void sp(PTorrentApplication.TorrentRecord record) {
	}

	@Implementation
	protected void ot(PTorrentApplication.TorrentListSnapshot snapshot) {
	}

	@Implementation
	protected void wt(boolean supportsSAF) {
	}

	@Implementation
	protected String hi() {
		return "";
	}

	@Implementation
	protected String so(String url, boolean plainOnly, boolean skip) {
		return jp(url, false, plainOnly, null);
	}

	@Implementation
	protected String jp(String url, boolean sequential, boolean plainOnly, String path) {
		Engine.Torrent t = Engine.parseMagnet(url);
		if (t == null) {
			return app.getString(R.string.error_decoding_magnet_url);
		}
		t.sequential = sequential;
		t.savePath = path;
		return engine.add(t);
	}

	@Implementation
	protected void ex(String url, boolean saveSessionParams) {
		synchronized (engine) {
			if (!engine.urls.contains(url)) engine.urls.add(url);
		}
	}

	@Implementation
	protected void zy(String url, String newUrl, boolean plainText) {
		synchronized (engine) {
			int index = engine.urls.indexOf(url);
			if (index >= 0) engine.urls.set(index, newUrl);
			else engine.urls.add(newUrl);
		}
	}

	@Implementation
	protected int to(PTorrentApplication.TorrentRecord record) {
		Engine.Torrent t = Engine.parseTorrentFile(record.pf);
		if (t == null) {
			return -1;
		}
		record.et = t.name;
		record.po = Math.min(t.files.length, 2000);
		for (int i = 0; i < record.po; i++) {
			record.ja[i] = t.files[i];
			record.ga[i] = t.sizes[i];
		}
		return 0;
	}

	@Implementation
	protected void da(PTorrentApplication.TorrentRecord record) {
		Engine.Torrent t = Engine.parseTorrentFile(record.pf);
		if (t == null) {
			engine.event(4, record.pf);
			return;
		}
		Engine.take(t, record);
		engine.add(t);
	}

	@Implementation
	protected void oc(PTorrentApplication.TorrentRecord record) {
		da(record);
	}

	@Implementation
	protected void fo(PTorrentApplication.TorrentRecord record) {
		record.po = 0;
		synchronized (engine) {
			for (Engine.Torrent t : engine.torrents) {
				if (t.source.equals(record.pf)) {
					record.po = Math.min(t.files.length, 2000);
					System.arraycopy(t.priorities, 0, record.ri, 0, record.po);
				}
			}
		}
	}

	@Implementation
	protected void op(PTorrentApplication.TorrentListSnapshot snapshot) {
		synchronized (engine) {
			snapshot.gg = Math.min(engine.torrents.size(), 50);
			for (int i = 0; i < snapshot.gg; i++) {
				Engine.Torrent t = engine.torrents.get(i);
				snapshot.cg[i] = t.name;
				snapshot.nw[i] = t.source;
				snapshot.ei[i] = t.savePath;
				snapshot.mr[i] = t.sequential;
				snapshot.yd[i] = t.priority;
				snapshot.oy[i] = t.finished ? 1000000 : engine.progress(t);
				snapshot.sw[i] = t.magnet;
			}
		}
	}

	@Implementation
	protected void rm(boolean enabled) {
		engine.enabled = enabled;
	}

	@Implementation
	protected void re() {
		engine.stopped = true;
		engine.enabled = false;
	}

	@Implementation
	protected void ps() {
		synchronized (engine) {
			engine.torrents.clear();
		}
	}
}
