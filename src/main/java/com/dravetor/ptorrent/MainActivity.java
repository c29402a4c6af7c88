/*
 * Builds the launcher screen. onCreate sets up the toolbar and drawer, fills two parallel lists of
 * drawer titles and icons, runs the app's early checks and then either starts MyService with any
 * magnet link the activity was opened with or, when the service already runs, hands the link over
 * through addMagnet. onDrawerItemSelected maps each drawer position to one action. Two callbacks
 * report success back to the application object: onActivityResult for request 9 from the licence
 * screen and onRequestPermissionsResult for request 1, the storage request.
 */
package com.dravetor.ptorrent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher screen: a navigation drawer whose entries open the app's screens and actions. It
 * asks for the licence agreement and storage access, starts MyService when it is not running and
 * hands a magnet link it was opened with to the session.
 */
public class MainActivity extends com.dravetor.ptorrent.base.ThemedActivity implements DrawerFragment.DrawerItemListener {

	/**
	 * drawerTitles and drawerIcons are kept in the same order, seven entries each, and entry i of
	 * both stands for drawer position i, which onDrawerItemSelected switches on; reordering one
	 * list means reordering the other and the switch too.
	 */
	List<String> drawerTitles;
	List<Integer> drawerIcons;
	DrawerLayout drawerLayout;
	PTorrentApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (PTorrentApplication) getApplication();
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle links the toolbar's navigation button to the drawer; syncState, after the
		// listener is added, sets that button to the drawer's current open or closed state.
		ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		drawerTitles = Arrays.asList(getString(R.string.drawer_open_torrent), getString(R.string.drawer_add_magnet),
				getString(R.string.drawer_add_url), getString(R.string.drawer_speed_graph), getString(R.string.drawer_settings),
				getString(R.string.drawer_licence), getString(R.string.drawer_shutdown));
		drawerIcons = Arrays.asList(R.drawable.ic_ptorrent, R.drawable.ic_completed, R.drawable.folder_open,
				R.drawable.file, R.drawable.ic_sd_grey600_24dp, R.drawable.ic_folder_star_grey600_24dp,
				R.drawable.folder_closed);
		// The drawer fragment is added only on a fresh start, because after recreation the
		// fragment manager restores it and a second add would put another copy into the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.drawer_container, new DrawerFragment()).commit();
		}

		// The torrent rows, peers and stats of each tick are copied into the buffers the app reads.
		app.setFlagsLow(1 | 4 | 8);
		// The change log and agreement checks below read app.changeLogSeen and app.eulaAccepted,
		// so these preference loads must come first.
		app.initPreferences();
		app.loadPrefsForEarlyChecks();
		if (!app.changeLogSeen) {
			new ChangeLogDialog(this).show();
		}
		// On a first start neither flag is set, so both dialogs can be shown in the same onCreate.
		if (!app.eulaAccepted) {
			new ChangeLogDialog(this).showEula();
		}
		// Request code 1 is the one onRequestPermissionsResult tests for; no request is made when
		// the permission is already granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
		}

		Intent intent = getIntent();
		// Only a VIEW intent is taken to carry a link, as its data string; any other launch gives
		// null and nothing is added.
		String magnetUrl = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getDataString() : null;
		// When the service is not running, the link travels in the start intent under action "ib"
		// and extra "ii" rather than going through addMagnet, which needs a running session; when
		// it is running, addMagnet is used directly.
		if (!app.isServiceRunning(MyService.class)) {
			Intent serviceIntent = new Intent(this, MyService.class);
			if (magnetUrl != null) {
				serviceIntent.setAction("ib");
				serviceIntent.putExtra("ii", magnetUrl);
			}
			startService(serviceIntent);
		} else if (magnetUrl != null) {
			addMagnet(magnetUrl);
		}
	}

	/**
	 * The request leaves path null, so the link is added without a save path, and name and options
	 * stay false.
	 */
	final void addMagnet(String magnetUrl) {
		MagnetRequest request = new MagnetRequest();
		request.magnetUrl = magnetUrl;
		MagnetTask task = new MagnetTask();
		task.app = app;
		task.execute(request);
	}

	@Override
	public void onDrawerItemSelected(int position) {
		drawerLayout.closeDrawers();
		switch (position) {
			case 0:
				startActivity(new Intent("un", null, this, FileBrowserActivity.class)
						.putExtra("ku", getString(R.string.dotTorrentExtension)));
				break;
			case 1:
				// The clipboard text goes to MagnetTask as it is, without any check here.
				addMagnet(app.getClipboardText());
				break;
			case 2: {
				UrlRequest request = new UrlRequest();
				request.url = app.getClipboardText();
				// ADD_URL makes AddUrlTask add the URL; any other actionType would replace url
				// with newUrl.
				request.actionType = PTorrentApplication.SortOrderFlags.ADD_URL;
				request.activity = this;
				AddUrlTask task = new AddUrlTask();
				task.app = app;
				task.execute(request);
				break;
			}
			case 3:
				startActivity(new Intent(this, SpeedGraphActivity.class));
				break;
			case 4:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case 5:
				PTorrentApplication.startLicenseActivity(this);
				break;
			// Position 6 and any position outside 0 to 5 both fall through to the shutdown wait.
			default:
				app.startShutdownWait();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 9 is the one the licence screen answers with RESULT_OK only when the check
		// allows the install; a denial or a back press leaves the app's licence state untouched.
		if (requestCode == 9 && resultCode == RESULT_OK) {
			app.markLicensed();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// grantResults can be empty when the request is interrupted, so its length is checked
		// before index 0 is read.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			app.markStoragePermitted();
		}
	}
}
