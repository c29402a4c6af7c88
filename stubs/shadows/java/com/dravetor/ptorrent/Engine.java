package com.dravetor.ptorrent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the native torrent engine (libptorrent), which cannot be had here. It keeps a plain
 * session without any network: torrents read from .torrent files (bencode: name, files, sizes,
 * info-hash) and from magnet links (xt btih, dn), and answers each tick from them. A torrent is
 * finished when all its wanted files stand complete at its save path; with move-completed set it
 * is then moved with the app's pz. Rates are 0, as no peer is ever reached.
 */
final class Engine {

	static final class Torrent {
		int id;
		String name, source, savePath, hash;
		boolean magnet, sequential, finished;
		int priority;
		String[] files = new String[0];
		long[] sizes = new long[0];
		int[] priorities = new int[0];
	}

	final List<Torrent> torrents = new ArrayList<>();
	final List<Integer> events = new ArrayList<>();
	final List<String> eventNames = new ArrayList<>();
	final List<String> urls = new ArrayList<>();
	/** Values handed over by the settings screen's setters, by setter name. */
	final Map<String, Object> values = new HashMap<>();
	PTorrentApplication.AppSettings settings = new PTorrentApplication.AppSettings();
	boolean enabled;
	boolean stopped;
	int port;
	int nextId = 1;
	final Random random = new Random();

	/** Picks the listening port at random. */
	int randomPort() {
		port = 1024 + random.nextInt(64512);
		return port;
	}

	synchronized void event(int code, String name) {
		events.add(code);
		eventNames.add(name);
	}

	synchronized Torrent find(String hash) {
		for (Torrent t : torrents) {
			if (t.hash.equals(hash)) return t;
		}
		return null;
	}

	/** Adds t unless a torrent with its hash is there (event 5); returns its name. */
	synchronized String add(Torrent t) {
		if (find(t.hash) != null) {
			event(5, t.name);
			return t.name;
		}
		t.id = nextId++;
		if (t.savePath == null || !new File(t.savePath).isDirectory()) {
			t.savePath = settings.kf;
		}
		torrents.add(t);
		event(1, t.name);
		return t.name;
	}

	/** Reads a magnet link; null when it has no info-hash. */
	static Torrent parseMagnet(String url) {
		if (url == null || !url.startsWith("magnet:?")) return null;
		Torrent t = new Torrent();
		for (String param : url.substring(8).split("&")) {
			if (param.startsWith("xt=urn:btih:")) t.hash = param.substring(12).toLowerCase();
			else if (param.startsWith("dn=")) t.name = param.substring(3);
		}
		if (t.hash == null || t.hash.isEmpty()) return null;
		if (t.name == null) t.name = t.hash;
		t.magnet = true;
		t.source = url;
		return t;
	}

	/** Reads a .torrent file; null when it is missing or not a torrent. */
	static Torrent parseTorrentFile(String path) {
		try {
			Bencode reader = new Bencode(Files.readAllBytes(new File(path).toPath()));
			Map<?, ?> root = (Map<?, ?>) reader.next();
			Map<?, ?> info = (Map<?, ?>) root.get("info");
			Torrent t = new Torrent();
			t.name = text(info.get("name"));
			t.source = path;
			t.hash = hex(MessageDigest.getInstance("SHA-1").digest(reader.infoBytes()));
			List<?> files = (List<?>) info.get("files");
			int count = files == null ? 1 : files.size();
			t.files = new String[count];
			t.sizes = new long[count];
			t.priorities = new int[count];
			for (int i = 0; i < count; i++) {
				Map<?, ?> file = files == null ? info : (Map<?, ?>) files.get(i);
				StringBuilder name = new StringBuilder(t.name);
				if (files != null) {
					for (Object part : (List<?>) file.get("path")) name.append('/').append(text(part));
				}
				t.files[i] = name.toString();
				t.sizes[i] = (Long) file.get("length");
				t.priorities[i] = 1;
			}
			return t.name == null ? null : t;
		} catch (IOException | RuntimeException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** Copies the add request's save path, mode, priority and file priorities into t. */
	static void take(Torrent t, PTorrentApplication.TorrentRecord record) {
		t.savePath = record.ji;
		t.sequential = record.un;
		t.priority = record.kw;
		if (record.po == t.files.length) {
			System.arraycopy(record.ri, 0, t.priorities, 0, Math.min(record.po, 2000));
		}
	}

	static String text(Object o) {
		return o == null ? null : new String((byte[]) o, StandardCharsets.UTF_8);
	}

	static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) s.append(String.format("%02x", b));
		return s.toString();
	}

	long done(Torrent t, int i) {
		File file = new File(t.savePath, t.files[i]);
		return Math.min(file.isFile() ? file.length() : 0, t.sizes[i]);
	}

	boolean complete(Torrent t) {
		boolean wanted = false;
		for (int i = 0; i < t.files.length; i++) {
			if (t.priorities[i] == 0) continue;
			wanted = true;
			if (done(t, i) < t.sizes[i]) return false;
		}
		return wanted;
	}

	int progress(Torrent t) {
		long total = 0, done = 0;
		for (int i = 0; i < t.files.length; i++) {
			total += t.sizes[i];
			done += done(t, i);
		}
		return total == 0 ? 0 : (int) (done * 1000000L / total);
	}

	PTorrentApplication.TorrentStatus status(Torrent t) {
		if (t.magnet) return PTorrentApplication.TorrentStatus.downloading_metadata;
		return t.finished ? PTorrentApplication.TorrentStatus.seeding : PTorrentApplication.TorrentStatus.downloading;
	}

	/** One tick: finds finished torrents, then fills the table, counts and events. */
	synchronized void tick(PTorrentApplication.TorrentFileCache stats, PTorrentApplication.TorrentTable table,
			PTorrentApplication.TorrentHashList hashes, PTorrentApplication.TorrentStatsSnapshot snapshot) {
		int downloading = 0, seeding = 0;
		int n = Math.min(torrents.size(), 50);
		for (int i = 0; i < n; i++) {
			Torrent t = torrents.get(i);
			boolean done = !t.magnet && complete(t);
			if (done && !t.finished) {
				if (settings.pa && settings.ku != null && !new File(settings.ku).equals(new File(t.savePath))) {
					String top = t.files[0].split("/")[0];
					if (PTorrentApplication.pz(new File(t.savePath, top).getPath(), new File(settings.ku, top).getPath()) == 0) {
						t.savePath = settings.ku;
						event(1, t.name);
					}
				}
				event(2, t.name);
			}
			t.finished = done;
			PTorrentApplication.TorrentStatus status = status(t);
			int progress = progress(t);
			if (status == PTorrentApplication.TorrentStatus.seeding) seeding++;
			else downloading++;
			table.ms[i] = t.id;
			table.se[i] = t.name;
			table.po[i] = t.savePath;
			table.eg[i] = t.source;
			table.wf[i] = t.hash;
			table.kt[i] = status.ordinal();
			table.ji[i] = !enabled;
			table.al[i] = t.magnet;
			table.rr[i] = progress;
			hashes.ax[i] = t.source;
			hashes.jy[i] = t.name;
			hashes.ly[i] = t.id;
			hashes.zz[i] = t.magnet;
			hashes.qm[i] = t.savePath;
			snapshot.ba[i] = t.name;
			snapshot.xa[i] = t.savePath;
			snapshot.iz[i] = status.name();
			snapshot.nn[i] = progress;
		}
		table.kg = n;
		hashes.mg = n;
		snapshot.pq = n;
		snapshot.nx = torrents.size();
		stats.mt = 0;
		stats.oi = 0;
		stats.iz = downloading;
		stats.uy = seeding;
		int count = Math.min(events.size(), 50);
		for (int i = 0; i < count; i++) {
			stats.on[i] = events.get(i);
			stats.pk[i] = eventNames.get(i);
		}
		stats.xu = count;
		events.subList(0, count).clear();
		eventNames.subList(0, count).clear();
	}

	/** Reads bencoded data, noting where the value of the top-level "info" key lies. */
	static final class Bencode {
		final byte[] data;
		int pos, infoStart, infoEnd;
		int depth;

		Bencode(byte[] data) {
			this.data = data;
		}

		byte[] infoBytes() {
			byte[] bytes = new byte[infoEnd - infoStart];
			System.arraycopy(data, infoStart, bytes, 0, bytes.length);
			return bytes;
		}

		Object next() {
			byte c = data[pos];
			if (c == 'i') {
				int end = indexOf('e');
				long value = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
				pos = end + 1;
				return value;
			}
			if (c == 'l' || c == 'd') {
				pos++;
				depth++;
				List<Object> list = new ArrayList<>();
				Map<String, Object> map = new LinkedHashMap<>();
				while (data[pos] != 'e') {
					if (c == 'l') {
						list.add(next());
						continue;
					}
					String key = text(next());
					int start = pos;
					map.put(key, next());
					if (depth == 1 && "info".equals(key)) {
						infoStart = start;
						infoEnd = pos;
					}
				}
				pos++;
				depth--;
				return c == 'l' ? list : map;
			}
			int colon = indexOf(':');
			int length = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			byte[] bytes = new byte[length];
			System.arraycopy(data, colon + 1, bytes, 0, length);
			pos = colon + 1 + length;
			return bytes;
		}

		int indexOf(char c) {
			for (int i = pos; i < data.length; i++) {
				if (data[i] == c) return i;
			}
			throw new IllegalArgumentException("bencode");
		}
	}
}
