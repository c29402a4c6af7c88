package com.dravetor.ptorrent;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the storage the app can use: "ao" is the primary external storage; "bq"0.. the roots of
 * removable storage, "yu"0.. the app's folders on them, and "cb"0.. the app-private files
 * directories of every volume.
 */
public final class StorageLocator {

	public static final class TorrentEntry {
		public String label;
		public File directory;
		public boolean removable;
		public boolean appPrivate;

		public TorrentEntry(String label, File directory, boolean removable, boolean appPrivate) {
			this.label = label;
			this.directory = directory;
			this.removable = removable;
			this.appPrivate = appPrivate;
		}
	}

	final Context context;

	public StorageLocator(Context context) {
		this.context = context;
	}

	public Map<String, TorrentEntry> findStorageEntries() {
		Map<String, TorrentEntry> entries = new HashMap<>();
		File primary = Environment.getExternalStorageDirectory();
		entries.put("ao", new TorrentEntry(primary.getAbsolutePath(), primary, false, false));
		File[] privateDirs = context.getExternalFilesDirs(null);
		int removable = 0;
		int privateCount = 0;
		for (int i = 0; i < privateDirs.length; i++) {
			File dir = privateDirs[i];
			if (dir == null) {
				continue;
			}
			entries.put("cb" + privateCount++, new TorrentEntry(dir.getAbsolutePath(), dir, i > 0, true));
			// A volume's files directory lies under <root>/Android/data/<package>/files.
			int index = dir.getAbsolutePath().indexOf("/Android/data/");
			if (i > 0 && index > 0) {
				File root = new File(dir.getAbsolutePath().substring(0, index));
				File appDir = dir.getParentFile();
				entries.put("bq" + removable, new TorrentEntry(root.getAbsolutePath(), root, true, false));
				entries.put("yu" + removable++, new TorrentEntry(appDir.getAbsolutePath(), appDir, true, true));
			}
		}
		return entries;
	}
}
