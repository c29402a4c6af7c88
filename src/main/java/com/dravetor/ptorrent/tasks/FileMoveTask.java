package com.dravetor.ptorrent.tasks;

import android.content.Context;

import com.dravetor.ptorrent.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves files and folders into a target folder, or one file to a target path: renamed where the
 * volume allows it, else copied and the source deleted.
 */
public final class FileMoveTask {
	final Context context;
	final File[] sources;
	final File target;

	public FileMoveTask(Context context, File[] sources, File target) {
		this.context = context;
		this.sources = sources;
		this.target = target;
	}

	/**
	 * Returns 0 when every source has been moved, -1 otherwise.
	 */
	public int moveAll() throws IOException {
		for (File source : sources) {
			// A target that is no folder is the new path of the one source moved.
			File destination = target.isDirectory() ? new File(target, source.getName()) : target;
			if (!source.renameTo(destination)) {
				copy(source, destination);
				if (!FileUtils.deleteFile(source, context)) {
					return -1;
				}
			}
		}
		return 0;
	}

	void copy(File source, File destination) throws IOException {
		if (source.isDirectory()) {
			if (!FileUtils.createDirectories(destination, context)) {
				throw new IOException("mkdir " + destination);
			}
			for (File child : source.listFiles()) {
				copy(child, new File(destination, child.getName()));
			}
			return;
		}
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
			byte[] buffer = new byte[65536];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		}
	}
}
