package com.dravetor.ptorrent.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.dravetor.ptorrent.MyService;
import com.dravetor.ptorrent.PTorrentApplication;
import com.dravetor.ptorrent.fragments.dialogs.FileBrowserWriteFragmentDialog;

/**
 * Headless worker fragment, tagged "db". Its handler adds a torrent (message 4, a TorrentInfo) and
 * asks for a new folder in a path (message 11).
 */
public class DatabaseTaskFragment extends Fragment {

	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
				case 4:
					addTorrent((PTorrentApplication.TorrentInfo) msg.obj);
					break;
				case 11:
					FileBrowserWriteFragmentDialog.newInstance((String) msg.obj).show(getFragmentManager(), "op");
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * A running session takes the torrent at once, off the main thread; else the service starts
	 * with it.
	 */
	final void addTorrent(final PTorrentApplication.TorrentInfo info) {
		final PTorrentApplication app = (PTorrentApplication) getActivity().getApplication();
		final PTorrentApplication.TorrentRecord record = info.torrentRecord;
		if (app.isServiceRunning(MyService.class)) {
			new Thread() {
				@Override
				public void run() {
					app.addTorrentFile(record.pf, info.sequential, info.savePath, info.id, record.po, record.ri);
				}
			}.start();
		} else {
			Intent intent = new Intent("kg", null, app, MyService.class);
			intent.putExtra("ba", record.pf);
			intent.putExtra("mi", info.sequential);
			intent.putExtra("na", info.savePath);
			intent.putExtra("lo", info.id);
			intent.putExtra("do", record.po);
			intent.putExtra("ee", record.ri);
			app.startService(intent);
		}
	}
}
