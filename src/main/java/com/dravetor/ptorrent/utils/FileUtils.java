package com.dravetor.ptorrent.utils;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

/**
 * File operations that fall back to the storage access framework where plain file access is
 * refused, as on a removable SD card with a granted tree.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes a file or, with its contents, a directory.
	 */
	public static boolean deleteFile(File file, Context context) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child, context);
			}
		}
		if (file.delete()) {
			return true;
		}
		DocumentFile document = file.exists() ? getDocumentFile(file, false, context) : null;
		return document != null && document.delete();
	}

	public static boolean createDirectory(File file, Context context) {
		if (file.mkdir()) {
			return true;
		}
		DocumentFile parent = getDocumentFile(file.getParentFile(), false, context);
		return parent != null && parent.createDirectory(file.getName()) != null;
	}

	public static boolean createDirectories(File file, Context context) {
		if (file.isDirectory() || file.mkdirs()) {
			return true;
		}
		return createDirectories(file.getParentFile(), context) && createDirectory(file, context);
	}

	/**
	 * The document for file, found in a granted tree that holds it, else the plain file. With
	 * create set, a missing file is created in the tree.
	 */
	public static DocumentFile getDocumentFile(File file, boolean create, Context context) {
		String path;
		try {
			path = file.getCanonicalPath();
		} catch (IOException e) {
			return null;
		}
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			Uri tree = permission.getUri();
			String root = treeRoot(tree);
			if (!permission.isWritePermission() || root == null || !path.startsWith(root)) {
				continue;
			}
			DocumentFile document = DocumentFile.fromTreeUri(context, tree);
			for (String name : path.substring(root.length()).split("/")) {
				if (name.isEmpty() || document == null) {
					continue;
				}
				DocumentFile next = document.findFile(name);
				if (next == null && create) {
					next = document.createFile("application/octet-stream", name);
				}
				document = next;
			}
			return document;
		}
		return file.exists() || create ? DocumentFile.fromFile(file) : null;
	}

	/**
	 * The mounted root of a tree granted on a volume, as in content://.../tree/1234-ABCD%3A.
	 */
	static String treeRoot(Uri tree) {
		String segment = tree.getLastPathSegment();
		if (segment == null || !segment.endsWith(":")) {
			return null;
		}
		return "/storage/" + segment.substring(0, segment.length() - 1);
	}

	public static boolean isValidDirectory(String path) {
		if (path == null || !path.startsWith("/")) {
			return false;
		}
		File file = new File(path);
		return !file.exists() || file.isDirectory();
	}

	public static boolean hasWriteAccess(File directory, Context context) {
		if (directory.canWrite()) {
			return true;
		}
		DocumentFile document = getDocumentFile(directory, false, context);
		return document != null && document.canWrite();
	}
}
