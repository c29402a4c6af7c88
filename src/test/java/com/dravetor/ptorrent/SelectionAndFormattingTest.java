/*
 * Robolectric tests of torrent selection and of the application's static formatting helpers. The
 * first test adds three magnets named A, B and C, waits for them to appear in currentStats, and
 * then moves the selection, searches the table by name and id, and takes snapshots from the
 * selected and pending queues, checking which rows each snapshot keeps. The second test checks
 * formatBytes, formatSpeed, formatDuration, getFileExtension and capitalize against fixed inputs,
 * with no app state involved.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SelectionAndFormattingTest extends AppTestSupport {

	@Test
	public void selectionCallsWorkOnTheTickRows() {
		MainActivity activity = startApp();
		for (String name : new String[] {"A", "B", "C"}) {
			// Each magnet carries its display name in the dn parameter, and the table is expected
			// to list the rows in the order added.
			activity.addMagnet("magnet:?xt=urn:btih:" + name + "0123456789abcdef0123456789abcdef012345&dn=" + name);
		}
		pump(() -> app().currentStats.kg == 3);
		PTorrentApplication.TorrentTable table = app().currentStats;

		app().selectTorrent(1);
		assertEquals(table.ms[1], app().pendingTorrentNext.tj);
		// Moving down from row 1 reaches row 2; a second move fails with a toast and leaves
		// pendingTorrentNext.ab at 2.
		assertTrue(app().selectNextTorrent());
		assertFalse(app().selectNextTorrent());
		assertEquals("Already at the bottom", ShadowToast.getTextOfLatestToast());
		assertEquals(2, app().pendingTorrentNext.ab);
		app().selectTorrent(0);
		// Row 0 has nothing above it, so moving up fails with its own toast.
		assertFalse(app().selectPreviousTorrent());
		assertEquals("Already at the top", ShadowToast.getTextOfLatestToast());

		assertEquals(table.ms[2], table.findId("C").id);
		// A name not in the table gives id -1, with index set to the row count, 3.
		assertEquals(-1, table.findId("D").id);
		assertEquals(3, table.findId("D").index);
		assertEquals("B", table.findName(table.ms[1]));
		// An id not in ms gives an empty name.
		assertEquals("", table.findName(-7));

		PTorrentApplication.SelectedTorrentQueue selection = app().selectedTorrents;
		selection.selectAll();
		// Deselecting row 1 after selectAll leaves A and C, and the snapshot keeps them in row
		// order.
		selection.deselect(table.ms[1], 1);
		assertFalse(selection.selectedFlags[1]);
		PTorrentApplication.SelectedTorrentQueue.SelectedSnapshot selected = selection.takeSelected();
		assertEquals(2, selected.count);
		assertEquals("A", selected.paths[0]);
		assertEquals("C", selected.paths[1]);
		boolean[] flags = new boolean[2];
		selection.collectSelected(flags);
		// Paused rows (the session waits for its licence) count as flags[1].
		assertArrayEquals(new boolean[] {false, true}, flags);
		selection.clearSelected();
		assertFalse(selection.hasSelected());

		// One path matches table row 2 and one matches no row, so the snapshot holds only the
		// matching path.
		app().pendingPaths.pendingPathSet.add(table.eg[2]);
		app().pendingPaths.pendingPathSet.add("magnet:?xt=urn:btih:gone");
		PTorrentApplication.PendingTorrentQueue.PendingSnapshot pending = app().pendingPaths.takePending();
		assertEquals(1, pending.count);
		assertEquals(table.eg[2], pending.paths[0]);
		// takePending leaves the set unchanged, so both paths are still counted until
		// clearPending.
		assertEquals(2, app().pendingPaths.pendingCount());
		app().pendingPaths.clearPending();
		assertFalse(app().pendingPaths.hasPending());
	}

	@Test
	public void formattingFollowsItsRules() {
		// Values above 1024 switch to the next unit with two decimals: 1536 / 1024 = 1.50.
		assertEquals("1.50 KB/s", PTorrentApplication.formatBytes(1536, "/s"));
		// Exactly 1024 and negative values stay in bytes, padded to five places.
		assertEquals(" 1024 B", PTorrentApplication.formatBytes(1024, ""));
		assertEquals("   -5 B", PTorrentApplication.formatBytes(-5, ""));
		assertEquals("2.00 GB", PTorrentApplication.formatBytes(2147483648.0, ""));
		// 1024 to the fifth power is past the largest unit, and the result is an empty string.
		assertEquals("", PTorrentApplication.formatBytes(Math.pow(1024, 5), "/s"));
		assertEquals("1.50", PTorrentApplication.formatSpeed(1.5, 4));
		// 1.5 keeps two decimals, while 123.456 is shown with no decimals.
		assertEquals("123", PTorrentApplication.formatSpeed(123.456, 4));

		assertEquals("Inf ", PTorrentApplication.formatDuration(-1));
		// Durations show at most the two largest units: 3725 s is 1 h 2 m 5 s and gives "1h 2m"; a
		// negative value gives "Inf ".
		assertEquals("59s", PTorrentApplication.formatDuration(59));
		assertEquals("1m 30s", PTorrentApplication.formatDuration(90));
		assertEquals("1h 2m", PTorrentApplication.formatDuration(3725));
		assertEquals("1d 1h", PTorrentApplication.formatDuration(90000));
		assertEquals("2w 1d", PTorrentApplication.formatDuration(15 * 24 * 3600));
		assertEquals("1y 0w", PTorrentApplication.formatDuration(54L * 7 * 24 * 3600));

		// Only the last dot of the file name counts; dots in the query, fragment and folder names
		// are ignored.
		assertEquals("torrent", PTorrentApplication.getFileExtension("http://host/a.b/file.torrent?x=1.2#part.3"));
		assertEquals("gz", PTorrentApplication.getFileExtension("/sdcard/x.tar.gz"));
		assertEquals("", PTorrentApplication.getFileExtension("/sdcard/a.dir/noext"));
		assertEquals("", PTorrentApplication.getFileExtension(null));

		// null and empty input both give an empty string; only the first letter is raised, and the
		// rest is kept as it is.
		assertEquals("", PTorrentApplication.capitalize(null));
		assertEquals("", PTorrentApplication.capitalize(""));
		assertEquals("Torrent", PTorrentApplication.capitalize("torrent"));
		assertEquals("ABC", PTorrentApplication.capitalize("ABC"));
	}
}
