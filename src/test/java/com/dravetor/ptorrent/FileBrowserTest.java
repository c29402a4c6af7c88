/*
 * Tests FileBrowserActivity under Robolectric: listing, order and filters on a small temporary
 * tree, the result each mode returns, navigation by up, new folder and the drawer, recent paths
 * kept across runs, the private-folder warning and SD card grant, and the static storage helpers
 * on PTorrentApplication. Each browser is opened with an intent whose action picks its mode and
 * whose "ai" extra holds the start folder. Tests then pump the main looper until the asynchronous
 * work shows up.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FileBrowserTest extends AppTestSupport {

	/**
	 * Controller of the latest open, so a test can drive that activity's lifecycle, as the recent
	 * paths test does when it destroys it.
	 */
	ActivityController<FileBrowserActivity> controller;

	FileBrowserActivity open(String action, File dir) {
		Intent intent = new Intent(action).putExtra("ai", dir.getPath());
		return open(intent);
	}

	FileBrowserActivity open(Intent intent) {
		controller = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup();
		FileBrowserActivity browser = controller.get();
		// Listing is asynchronous, and currentDirectory stays null until the first folder has
		// loaded.
		pump(() -> browser.currentDirectory != null);
		return browser;
	}

	static void load(FileBrowserActivity browser, File dir) {
		browser.loadDirectory(dir.getPath());
		// Waits until currentDirectory equals dir, because the load finishes after loadDirectory
		// returns.
		pump(() -> dir.equals(browser.currentDirectory));
	}

	static List<String> names(FileBrowserActivity browser) {
		List<String> names = new ArrayList<>();
		for (FileBrowserActivity.FileEntry entry : browser.entries) names.add(entry.name);
		return names;
	}

	static void click(FileBrowserActivity browser, String name) {
		ListView list = browser.findViewById(R.id.fileListView);
		// The position comes from the order of entries, so the name must be listed; a missing name
		// gives position -1.
		shadowOf(list).performItemClick(names(browser).indexOf(name));
	}

	static void menu(FileBrowserActivity browser, int id) {
		browser.bottomToolbar.getMenu().performIdentifierAction(id, 0);
		// pump tests its condition before idling, so with a condition that already holds it
		// returns at once; callers that need the action's effects pump again for them.
		pump(() -> true);
	}

	/**
	 * Searches the view tree depth first for the first EditText, since the dialog's field has no
	 * id; returns null when there is none.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				EditText found = editText(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * One folder, a .torrent file, a plain file and a dot file, each file one byte, so the tests
	 * cover all three icons and the hidden filter.
	 */
	File tree() throws Exception {
		File dir = temp.newFolder("tree");
		new File(dir, "beta").mkdir();
		Files.write(new File(dir, "Alpha.torrent").toPath(), new byte[1]);
		Files.write(new File(dir, "gamma.txt").toPath(), new byte[1]);
		Files.write(new File(dir, ".hidden").toPath(), new byte[1]);
		return dir;
	}

	@Test
	public void listsSortedWithIconsAndHonoursTheFilters() throws Exception {
		startApp();
		File dir = tree();
		// With "th" true the dot file is listed too, and the expected order is by name with the
		// folder beta among the files, not ahead of them.
		FileBrowserActivity browser = open(new Intent("po").putExtra("ai", dir.getPath()).putExtra("th", true));
		assertEquals(List.of(".hidden", "Alpha.torrent", "beta", "gamma.txt"), names(browser));
		// Entries 1, 2 and 3 should carry the torrent, folder and plain file icons.
		assertEquals(R.drawable.ic_ptorrent, browser.entries.get(1).iconResId);
		assertEquals(R.drawable.folder_open, browser.entries.get(2).iconResId);
		assertEquals(R.drawable.file, browser.entries.get(3).iconResId);
		assertEquals("Current folder: " + dir.getPath(), ((TextView) browser.findViewById(R.id.currentDirectoryTextView)).getText().toString());

		// Without "th" and with the ".torrent" filter, only Alpha.torrent and the folder beta are
		// expected.
		FileBrowserActivity filtered = open(new Intent("un").putExtra("ai", dir.getPath()).putExtra("ku", ".torrent"));
		assertEquals(List.of("Alpha.torrent", "beta"), names(filtered));

		load(filtered, new File(dir, "beta"));
		TextView status = filtered.findViewById(R.id.currentDirStatusMessage);
		assertEquals("This folder is empty", status.getText().toString());
		assertEquals(View.VISIBLE, status.getVisibility());

		// A file path cannot be opened: a toast names it and currentDirectory stays at beta.
		filtered.loadDirectory(new File(dir, "gamma.txt").getPath());
		pump(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Path cannot be opened:\n" + dir.getPath() + "/gamma.txt", ShadowToast.getTextOfLatestToast());
		assertEquals(new File(dir, "beta"), filtered.currentDirectory);
	}

	@Test
	public void eachModeReturnsItsPick() throws Exception {
		startApp();
		File dir = tree();
		// Mode "qa" lists folders only, and selecting the current folder returns it under "bh"
		// with RESULT_OK.
		FileBrowserActivity folders = open("qa", dir);
		assertEquals(List.of("beta"), names(folders));
		menu(folders, R.id.selectCurrentDirectoryButton);
		assertEquals(dir.getPath(), shadowOf(folders).getResultIntent().getStringExtra("bh"));
		assertEquals(Activity.RESULT_OK, shadowOf(folders).getResultCode());

		// Modes "po" and "ap" return a tapped file under "gd" and "xp" respectively.
		FileBrowserActivity files = open("po", dir);
		click(files, "gamma.txt");
		assertEquals(dir.getPath() + "/gamma.txt", shadowOf(files).getResultIntent().getStringExtra("gd"));

		FileBrowserActivity any = open("ap", dir);
		click(any, "gamma.txt");
		assertEquals(dir.getPath() + "/gamma.txt", shadowOf(any).getResultIntent().getStringExtra("xp"));

		// An action the browser does not know still lists the folder, but a tap only shows a
		// toast.
		FileBrowserActivity unknown = open("gr", dir);
		click(unknown, "gamma.txt");
		assertEquals("Unknown action type", ShadowToast.getTextOfLatestToast());

		// An intent with no action or folder makes the browser finish at once with an error toast.
		FileBrowserActivity none = Robolectric.buildActivity(FileBrowserActivity.class, new Intent()).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("Error loading the file browser", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drawerUpAndNewFolderNavigate() throws Exception {
		startApp();
		File dir = tree();
		// Starting in beta makes dir the parent that the up button leads to.
		FileBrowserActivity browser = open("qa", new File(dir, "beta"));
		menu(browser, R.id.upDirectoryButton);
		pump(() -> dir.equals(browser.currentDirectory));

		menu(browser, R.id.selectNewFolderButton);
		// The dialog fragment is found under tag "op" only after the looper has run the menu
		// action.
		pump(() -> browser.getSupportFragmentManager().findFragmentByTag("op") != null);
		AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) browser.getSupportFragmentManager()
				.findFragmentByTag("op")).getDialog();
		editText(dialog.getWindow().getDecorView()).setText("made");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After a successful create the dialog reloads folderPath, which is dir here, so the new
		// name shows in the list.
		pump(() -> names(browser).contains("made"));
		assertTrue(new File(dir, "made").isDirectory());

		// The drawer lists the primary storage and the app's private folder; a tap opens it.
		assertEquals(app().tertiaryStorageList.size() + 1, browser.drawerVolumes.size());
		// Position 1 is the first entry after the primary storage, so the tap should open this
		// folder.
		File privateDir = app().tertiaryStorageList.get(0).directory;
		ListView drawer = browser.findViewById(R.id.listview_fileBrowserDrawer);
		shadowOf(drawer).performItemClick(1);
		pump(() -> privateDir.equals(browser.currentDirectory));
	}

	@Test
	public void recentPathsAreKeptAcrossRuns() throws Exception {
		startApp();
		File root = temp.newFolder("recent");
		FileBrowserActivity browser = open("qa", root);
		// Six folders are loaded, d0 to d5; the recent list is expected to keep five, so d0, the
		// oldest, drops out.
		for (int i = 0; i < 6; i++) {
			File dir = new File(root, "d" + i);
			dir.mkdir();
			load(browser, dir);
		}
		// Once the activity's lifecycle ends, the count of five must be in the preferences, where
		// a new browser finds it.
		controller.pause().stop().destroy();
		assertEquals(5, prefs().getInt(app().getString(R.string.pref_key_spinner_count), 0));

		FileBrowserActivity again = open("qa", root);
		for (int i = 1; i < 6; i++) {
			assertTrue(again.pathSpinnerAdapter.getPosition(new File(root, "d" + i).getPath()) >= 0);
		}
		assertEquals(-1, again.pathSpinnerAdapter.getPosition(new File(root, "d0").getPath()));
		Spinner spinner = again.findViewById(R.id.spinner_nav);
		// Selecting a spinner entry is expected to navigate to that path.
		spinner.setSelection(again.pathSpinnerAdapter.getPosition(new File(root, "d3").getPath()));
		pump(() -> new File(root, "d3").equals(again.currentDirectory));
	}

	@Test
	public void privateFolderIsWarnedOnceAndTheSdCardGrantWantsTheRoot() throws Exception {
		startApp();
		File privateDir = app().tertiaryStorageList.get(0).directory;
		// The reset makes the wait below see only dialogs raised by this open.
		ShadowAlertDialog.reset();
		FileBrowserActivity browser = open("qa", privateDir);
		pump(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App folder on the SD card", shadowOf(warning).getTitle().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting the warning must leave the new-folder item visible.
		assertTrue(browser.newFolderItem.isVisible());
		ShadowAlertDialog.reset();
		// Rebuilding the menu in the same folder must not warn again, so the latest dialog stays
		// null.
		browser.invalidateOptionsMenu();
		pump(() -> true);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		// A tree that points below the volume root is refused: the dialog is shown again and no
		// permission is persisted.
		Uri notRoot = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3ADownload");
		browser.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(notRoot));
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(app().getContentResolver().getPersistedUriPermissions().isEmpty());

		// Request code 8 with a root tree and read and write flags is expected to persist the
		// grant and show a confirming toast.
		Uri root = Uri.parse("content://com.android.externalstorage.documents/tree/1234-ABCD%3A");
		browser.onActivityResult(8, Activity.RESULT_OK, new Intent().setData(root)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		assertEquals("Access granted", ShadowToast.getTextOfLatestToast());
		assertEquals(root, app().getContentResolver().getPersistedUriPermissions().get(0).getUri());
	}

	@Test
	public void storageHelpersDeleteCreateMoveAndOpen() throws Exception {
		File dir = temp.newFolder("helpers");
		File file = new File(dir, "f.bin");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		// On an existing file opened "rw", zj must return more than 2; under a missing folder it
		// must return -1.
		assertTrue(PTorrentApplication.zj(file.getPath(), "rw") > 2);
		assertEquals(-1, PTorrentApplication.zj(new File(dir, "none/x").getPath(), "r"));

		File sub = new File(dir, "sub");
		// iq must give 0 for sub, whose parent exists, and -1 when the parent is missing; the
		// moves below rely on sub being a folder afterwards.
		assertEquals(0, PTorrentApplication.iq(sub.getPath()));
		assertEquals(-1, PTorrentApplication.iq(new File(dir, "missing/sub").getPath()));

		// pz is expected to move the file into the existing folder sub, then sub to the new path
		// other/sub, then other to renamed, to refuse a move onto the same path with -1, and to
		// move a file to a new name whose parent folder does not exist yet.
		assertEquals(0, PTorrentApplication.pz(file.getPath(), sub.getPath()));
		assertTrue(new File(sub, "f.bin").isFile());
		assertFalse(file.exists());

		File other = new File(dir, "other/sub");
		assertEquals(0, PTorrentApplication.pz(sub.getPath(), other.getPath()));
		assertTrue(new File(other, "f.bin").isFile());
		assertFalse(sub.exists());

		File renamed = new File(dir, "renamed");
		assertEquals(0, PTorrentApplication.pz(other.getPath(), renamed.getPath()));
		assertTrue(new File(renamed, "f.bin").isFile());
		assertFalse(other.exists());
		assertEquals(-1, PTorrentApplication.pz(renamed.getPath(), renamed.getPath()));
		File newName = new File(dir, "subs/f-en.bin");
		assertEquals(0, PTorrentApplication.pz(new File(renamed, "f.bin").getPath(), newName.getPath()));
		assertTrue(newName.isFile());

		// cj must give 0 and remove the folder with its contents, then -1 once the folder is gone.
		assertEquals(0, PTorrentApplication.cj(renamed.getPath()));
		assertFalse(renamed.exists());
		assertEquals(-1, PTorrentApplication.cj(renamed.getPath()));
	}
}
