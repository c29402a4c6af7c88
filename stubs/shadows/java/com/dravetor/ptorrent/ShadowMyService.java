/*
 * Sends MyService's settings, tick and selected-torrent calls to the application's one Engine
 * session; the port is random when settings.ne is set, else settings.rj.
 */
package com.dravetor.ptorrent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the native torrent engine's side of MyService: settings, the tick and the selected
 * torrent's details, answered from the application's Engine session.
 */
@Implements(MyService.class)
public class ShadowMyService extends ShadowService {

	@Implementation
	protected void su(PTorrentApplication.AppSettings settings) {
		Engine engine = ShadowPTorrentApplication.engine();
		engine.settings = settings;
		engine.port = settings.ne ? engine.randomPort() : settings.rj;
	}

	@Implementation
	protected void ta(int flags, PTorrentApplication.TorrentFileCache stats, PTorrentApplication.TorrentTable table,
			PTorrentApplication.TorrentState state, PTorrentApplication.TorrentHashList hashes,
			PTorrentApplication.TorrentStatsSnapshot snapshot) {
		ShadowPTorrentApplication.engine().tick(stats, table, hashes, snapshot);
	}

	@Implementation
	protected void da(PTorrentApplication.TorrentState state) {
		Engine engine = ShadowPTorrentApplication.engine();
		synchronized (engine) {
			state.nd = 0;
			for (Engine.Torrent t : engine.torrents) {
				if (t.name.equals(state.pk)) {
					state.tj = t.id;
					state.hu = t.hash;
					state.ps = t.savePath;
					state.nd = Math.min(t.files.length, 2000);
					for (int i = 0; i < state.nd; i++) {
						state.yc[i] = t.files[i];
						state.fk[i] = t.priorities[i];
						state.gi[i] = (int) (engine.done(t, i) * 100 / Math.max(1, t.sizes[i]));
					}
				}
			}
		}
	}
}
