/*
 * Hosts the app's preference screens and pushes each saved setting change into the running app.
 * onPostCreate loads the preference XML, places a toolbar above the list, fills summaries and
 * wires click and change listeners; nested screens get the same toolbar in onPreferenceTreeClick.
 * Directory entries open FileBrowserActivity with request code 1 and remember which entry asked in
 * pendingDirTarget, and onActivityResult stores the returned path for that entry. While the
 * activity is resumed, onSharedPreferenceChanged handles each saved key: it refreshes the summary,
 * range-checks port text and hands the value to a native method or to a field of the application
 * object.
 */
package com.dravetor.ptorrent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.dravetor.ptorrent.base.ThemedPreferenceActivity;
import com.dravetor.ptorrent.utils.TimePreference;

import java.io.File;

/**
 * Acts as its own SharedPreferences listener, but only between onResume and onPause; the native
 * methods declared here receive values from onSharedPreferenceChanged and onActivityResult.
 */
public class SettingsActivity extends ThemedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Directory preference whose value is being picked in the file browser.
	 */
	static final class DirTarget {
		/**
		 * Plain int codes rather than an enum; pendingDirTarget holds one of them, and NONE means
		 * no directory browse is waiting for a result.
		 */
		public static final int SAVE_DIR = 1;

		public static final int COMPLETED_DIR = 2;
		public static final int INCOMING_DIR = 3;
		public static final int NONE = 4;
		private static final int[] VALUES = new int[] { SAVE_DIR, COMPLETED_DIR, INCOMING_DIR, NONE };

		/**
		 * Returns a copy, so callers cannot change the shared VALUES array.
		 */
		public static int[] values() {
			return VALUES.clone();
		}

		protected DirTarget() {
		}
	}

	/**
	 * Assigned before super.onCreate runs; receives the battery, network, scheduling and
	 * peer-display settings handled below.
	 */
	PTorrentApplication app;

	/**
	 * Shown as the summary of the version entry; set to "unknown" when the package lookup fails.
	 */
	String versionName;

	Preference saveDirPref, completedDirPref, incomingDirPref;

	CheckBoxPreference moveCompletedPref, watchIncomingPref, mediaScannerPref,
			schedulingPref;

	ListPreference proxyTypePref, networkUsagePref, lowBatteryActionPref;

	EditTextPreference listeningPortPref, proxyUsernamePref,
			proxyPasswordPref, proxyPortPref;

	SeekBarPreference lowBatteryLevelPref;

	TimePreference schedulingStartPref, schedulingEndPref;

	/**
	 * defaultProxyPort first holds the listening-port default and is then overwritten with the
	 * proxy-port default in onPostCreate; the proxy-type listener reloads it on each change.
	 * completedDir is the folder the media-scanner click scans.
	 */
	String defaultProxyPort, defaultCompletedDir, defaultIncomingDir,
			completedDir, incomingDir;

	/**
	 * Last accepted listening-port text; written back into the preference when a new entry is out
	 * of range or not a number.
	 */
	String listeningPort = "";

	/**
	 * Same role as listeningPort, for the proxy port.
	 */
	String proxyPort = "";

	/**
	 * Set by a directory click just before the browser starts and reset to NONE after a successful
	 * result; after a cancelled result it keeps its value until the next click overwrites it.
	 */
	int pendingDirTarget = DirTarget.NONE;

	/**
	 * Sets the summary from the new value and returns true, so the value is still saved.
	 */
	private Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {

		public final boolean onPreferenceChange(Preference preference,
				Object newValue) {
			String stringValue = newValue.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue gives -1 when the value is not among the entry values, and the
				// summary is then cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

			} else if (preference instanceof RingtonePreference) {
				// For ringtone preferences, look up the correct display value
				// using RingtoneManager.
				if (TextUtils.isEmpty(stringValue)) {
					// Empty values correspond to 'silent' (no ringtone).
					preference.setSummary("Silent");

				} else {
					Ringtone ringtone = RingtoneManager.getRingtone(preference.getContext(), Uri.parse(stringValue));

					if (ringtone == null) {
						// Clear the summary if there was a lookup error.
						preference.setSummary(null);

					} else {
						// Set the summary to reflect the new ringtone display
						// name.
						String name = ringtone.getTitle(preference.getContext());
						preference.setSummary(name);
					}
				}

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			return true;
		}
	};

	/**
	 * Recursively updates the summaries of the given preference and of all
	 * preferences it contains.
	 */
	private void initSummaries(Preference preference) {
		// Groups are walked depth first and get no summary themselves; only leaf preferences reach
		// updateSummary, so screens nested inside screens are covered too.
		if (preference instanceof PreferenceGroup) {
			PreferenceGroup pGroup = (PreferenceGroup) preference;
			for (int i = 0; i < pGroup.getPreferenceCount(); ++i) {
				initSummaries(pGroup.getPreference(i));
			}
		} else {
			updateSummary(preference);
		}
	}

	/**
	 * Only list and edit-text preferences are touched; every other type, and null, falls through
	 * unchanged. A list shows its selected entry label, which is null when the stored value
	 * matches no entry.
	 */
	private void updateSummary(Preference preference) {
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		} else if (preference instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) preference;
			// A key whose lower-cased form contains the pwd string is masked, so its text is not
			// shown; the pwd string itself is not lower-cased, so it must already be lower case to
			// match.
			if (preference.getKey().toLowerCase().contains(getString(R.string.pwd))) {
				preference.setSummary("******");
			} else {
				preference.setSummary(editTextPref.getText());
			}
		}
	}

	/**
	 * Only the value "0" disables the level slider; every other action, including unknown values,
	 * enables it. batteryAction must not be null, since a switch on a null string throws
	 * NullPointerException.
	 */
	final void updateLowBatteryLevelEnabled(String batteryAction) {
		switch (batteryAction) {
			case "0" :
				lowBatteryLevelPref.setEnabled(false);
				break;
			default : // Enable batteryLevel for all other actions
				lowBatteryLevelPref.setEnabled(true);
				break;
		}
	}

	/**
	 * Native methods
	 */

	public native void ba(boolean enableUnPnP);

	public native void dt(int numDownloading);

	public native void fo(int numSeeding);

	public native void ht(boolean enableDHT);

	public native void ie(int numConnections);

	public native void jb(int numConnections);

	public native void ko(boolean enableWatching, String directory);

	public native void ne(boolean enableSorting);

	public native void on(boolean enablePeX);

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// The editor is created before the request code is checked, but nothing is put into it
		// unless a path came back.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefEditor = pref.edit();

		// Check which request we're responding to
		if (requestCode == 1) {
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				// The chosen directory arrives under the extra key bh.
				String path = data.getStringExtra("bh");

				// All three directory entries share request code 1, so pendingDirTarget is the
				// only record of which one started the browser.
				switch (pendingDirTarget) {
					case DirTarget.SAVE_DIR :
						saveDirPref.setSummary(path);
						sharedPrefEditor.putString(getString(R.string.pref_key_default_save_dir), path);
						break;
					case DirTarget.COMPLETED_DIR :
						completedDirPref.setSummary(path);
						sharedPrefEditor.putString(getString(R.string.pref_key_default_completed_dir), path);
						// completedDir is refreshed here because the media-scanner click scans it;
						// ye receives the current checkbox state together with the new path.
						completedDir = path;
						ye(moveCompletedPref.isChecked(), path);
						break;
					case DirTarget.INCOMING_DIR :
						incomingDirPref.setSummary(path);
						sharedPrefEditor.putString(getString(R.string.pref_key_default_incoming_dir), path);
						ko(watchIncomingPref.isChecked(), path);
						break;
					default :
						// Reached when a result arrives with no pending target, for example when
						// pendingDirTarget is NONE; only a toast is shown and nothing is stored.
						Toast.makeText(getApplicationContext(), getString(R.string.invalid_dir_settings), Toast.LENGTH_LONG).show();
						break;
				}
				// Reset path target
				sharedPrefEditor.apply();
				pendingDirTarget = DirTarget.NONE;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The activity count raised here is lowered in onDestroy, so the two calls must stay
		// paired.
		app = (PTorrentApplication) getApplication();
		super.onCreate(savedInstanceState);
		app.incrementActivityCount();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {

		final View v = super.onCreateView(name, context, attrs);

		// A view created by the superclass always wins.
		if (v != null) {
			return v;
		}

		// Before Lollipop these five framework widget tags are replaced by their AppCompat
		// versions so they follow the app theme; any other name returns null and the inflater
		// creates the view itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			switch (name) {
				case "EditText" :
					return new AppCompatEditText(this, attrs);
				case "Spinner" :
					return new AppCompatSpinner(this, attrs);
				case "CheckBox" :
					return new AppCompatCheckBox(this, attrs);
				case "RadioButton" :
					return new AppCompatRadioButton(this, attrs);
				case "CheckedTextView" :
					return new AppCompatCheckedTextView(this, attrs);
			}
		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.decrementActivityCount();
	}

	@Override
	protected void onPause() {
		// Stop listening for preference changes while paused
		super.onPause();
		// Pairs with the registration in onResume; changes saved while paused are not processed by
		// onSharedPreferenceChanged.
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		AppBarLayout toolbarlayout;

		// On Jelly Bean and later the list's great-grandparent is taken to be a LinearLayout, and
		// the toolbar is inserted as its first child so it sits above the list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
			toolbarlayout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);
			root.addView(toolbarlayout, 0);
		} else {
			// On older versions the list is searched for at most four levels down, each time
			// taking the first child; a child that is not a list is skipped by catching the cast
			// failure and descending into it.
			ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
			ListView content = null;

			try {
				content = (ListView) root.getChildAt(0);
			} catch (ClassCastException e) {}

			if (content == null) {
				root = (ViewGroup) root.getChildAt(0);
				try {
					content = (ListView) root.getChildAt(0);
				} catch (ClassCastException e) {}
				if (content == null) {
					root = (ViewGroup) root.getChildAt(0);
					try {
						content = (ListView) root.getChildAt(0);
					} catch (ClassCastException e) {}
					if (content == null) {
						root = (ViewGroup) root.getChildAt(0);
						try {
							content = (ListView) root.getChildAt(0);
						} catch (ClassCastException e) {}
					}
				}
			}

			// The container is rebuilt: emptied, then refilled with the list and the toolbar.
			root.removeAllViews();

			toolbarlayout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);

			int height;
			TypedValue tv = new TypedValue();
			// The list is padded by the theme's action bar size so its first rows start below the
			// toolbar; for example, 56dp at density 2.0 gives 112 px of top padding. The fallback
			// reads the freshly inflated toolbar's height, which is 0 before layout.
			if (getTheme().resolveAttribute(R.attr.actionBarSize, tv, true))
				height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
			else
				height = toolbarlayout.getHeight();

			content.setPadding(0, height, 0, 0);

			// The list is added before the toolbar so the toolbar is drawn on top of it.
			root.addView(content);
			root.addView(toolbarlayout);
		}

		// The toolbar is expected as the first child of the inflated layout; its navigation button
		// closes the settings activity.
		Toolbar toolbar = (Toolbar) toolbarlayout.getChildAt(0);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View view) {
				finish();
			}
		});

		try {
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "unknown";
		}

		// Must run before the findPreference calls below; each cast assumes the XML declares that
		// key with exactly that preference type, and an absent key leaves the field null.
		addPreferencesFromResource(R.xml.preferences);

		proxyTypePref = (ListPreference) findPreference(getString(R.string.pref_key_proxy_type));
		lowBatteryActionPref = (ListPreference) findPreference(getString(R.string.pref_key_action_on_low_battery));
		networkUsagePref = (ListPreference) findPreference(getString(R.string.pref_key_networkUsage));
		listeningPortPref = (EditTextPreference) findPreference(getString(R.string.pref_key_listening_port));
		proxyUsernamePref = (EditTextPreference) findPreference(getString(R.string.pref_key_proxy_username));
		proxyPasswordPref = (EditTextPreference) findPreference(getString(R.string.pref_key_proxy_password));
		proxyPortPref = (EditTextPreference) findPreference(getString(R.string.pref_key_proxy_port));
		lowBatteryLevelPref = (SeekBarPreference) findPreference(getString(R.string.pref_key_low_battery_level));
		schedulingStartPref = (TimePreference) findPreference(getString(R.string.pref_key_enable_scheduling_start_time));
		schedulingEndPref = (TimePreference) findPreference(getString(R.string.pref_key_enable_scheduling_end_time));
		moveCompletedPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_move_completed_torrent));
		watchIncomingPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_watch_incoming_directory));
		mediaScannerPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_media_scanner));
		schedulingPref = (CheckBoxPreference) findPreference(getString(R.string.pref_key_enable_scheduling));

		// Initial enabling is decided from the stored value string: "3" and "5" enable the
		// credential fields, and any other value disables them. getValue must not be null here.
		switch (proxyTypePref.getValue()) {
			case "3" :
				proxyUsernamePref.setEnabled(true);
				proxyPasswordPref.setEnabled(true);
				break;
			case "5" :
				proxyUsernamePref.setEnabled(true);
				proxyPasswordPref.setEnabled(true);
				break;
			default :
				proxyUsernamePref.setEnabled(false);
				proxyPasswordPref.setEnabled(false);
				break;
		}

		saveDirPref = findPreference(getString(R.string.pref_key_default_save_dir));
		completedDirPref = findPreference(getString(R.string.pref_key_default_completed_dir));
		incomingDirPref = findPreference(getString(R.string.pref_key_default_incoming_dir));

		final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final String savePathDefault = getResources().getString(R.string.pref_default_save_dir_path);
		defaultCompletedDir = getResources().getString(R.string.pref_default_completed_dir_path);
		defaultIncomingDir = getResources().getString(R.string.pref_default_incoming_dir_path);

		// The cached directories use the same defaults as the summaries below, so a preference
		// that was never set both shows and uses the resource path.
		completedDir = defaultSharedPreferences.getString(getString(R.string.pref_key_default_completed_dir), defaultCompletedDir);
		incomingDir = defaultSharedPreferences.getString(getString(R.string.pref_key_default_incoming_dir), defaultIncomingDir);

		saveDirPref.setSummary(defaultSharedPreferences.getString(getString(R.string.pref_key_default_save_dir),
				savePathDefault));
		completedDirPref.setSummary(defaultSharedPreferences.getString(getString(R.string.pref_key_default_completed_dir),
				defaultCompletedDir));
		incomingDirPref.setSummary(defaultSharedPreferences.getString(getString(R.string.pref_key_default_incoming_dir),
				defaultIncomingDir));

		defaultProxyPort = getResources().getString(R.string.pref_default_listening_port);
		listeningPort = defaultSharedPreferences.getString(getString(R.string.pref_key_listening_port), defaultProxyPort);

		defaultProxyPort = getResources().getString(R.string.pref_default_proxy_port);
		proxyPort = defaultSharedPreferences.getString(getString(R.string.pref_key_proxy_port), defaultProxyPort);

		saveDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public final boolean onPreferenceClick(Preference preference)
			{
				// The target is recorded before the browser starts, and the browser is given the
				// currently stored path under the extra key ai. Request code 1 routes the reply to
				// onActivityResult, and returning true marks the click as handled.
				pendingDirTarget = DirTarget.SAVE_DIR;
				Intent browserIntent = new Intent("qa", null, getBaseContext(), FileBrowserActivity.class);

				browserIntent.putExtra("ai",
						defaultSharedPreferences.getString(getString(R.string.pref_key_default_save_dir), savePathDefault));
				startActivityForResult(browserIntent, 1);

				return true;
			}
		});

		completedDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public final boolean onPreferenceClick(Preference preference)
			{
				// Same flow as the save directory, with the completed-directory resource path as
				// the fallback start path.
				pendingDirTarget = DirTarget.COMPLETED_DIR;
				Intent browserIntent = new Intent("qa", null, getBaseContext(), FileBrowserActivity.class);

				browserIntent.putExtra("ai",
						defaultSharedPreferences.getString(getString(R.string.pref_key_default_completed_dir), defaultCompletedDir));
				startActivityForResult(browserIntent, 1);

				return true;
			}
		});

		incomingDirPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{

			@Override
			public final boolean onPreferenceClick(Preference preference)
			{
				// Same flow again, for the incoming directory.
				pendingDirTarget = DirTarget.INCOMING_DIR;
				Intent browserIntent = new Intent("qa", null, getBaseContext(), FileBrowserActivity.class);

				browserIntent.putExtra("ai",
						defaultSharedPreferences.getString(getString(R.string.pref_key_default_incoming_dir),
								defaultIncomingDir));
				startActivityForResult(browserIntent, 1);

				return true;
			}
		});

		// Runs before the new value is saved. It switches on the entry's position in the list, not
		// on its value string, so it depends on the order of entries in the XML array. Positions 3
		// and 5 enable the credentials, and every choice except 6 resets the port text to the
		// proxy default and unlocks it.
		proxyTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue)
			{
				String value = newValue.toString();
				int selectedIndex = proxyTypePref.findIndexOfValue(value);

				defaultProxyPort = getResources().getString(R.string.pref_default_proxy_port);

				switch (selectedIndex)
				{
					case 3 :
					case 5 :
						proxyUsernamePref.setEnabled(true);
						proxyPasswordPref.setEnabled(true);
						// setText saves the port at once, so onSharedPreferenceChanged validates
						// it like a typed port.
						proxyPortPref.setText(defaultProxyPort);
						proxyPortPref.setEnabled(true);
					break;

					case 6 : // I2P
						// The port is fixed to the resource value and locked together with the
						// credentials.
						proxyPortPref.setText(getResources().getString(R.string.pref_default_i2p_proxy_port));
						proxyPortPref.setEnabled(false);
						proxyUsernamePref.setEnabled(false);
						proxyPasswordPref.setEnabled(false);
					break;

					default :
						proxyPortPref.setText(defaultProxyPort);
						proxyPortPref.setEnabled(true);
						proxyUsernamePref.setEnabled(false);
						proxyPasswordPref.setEnabled(false);
					break;
				}
				// Returning true lets the new proxy type be stored.
				return true;
			}
		});
		// The slider follows the action as soon as a new one is picked, before it is saved; the
		// call below applies the same rule to the stored value at start-up.
		lowBatteryActionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue) {

				String batteryAction = newValue.toString();
				updateLowBatteryLevelEnabled(batteryAction);
				return true;
			}
		});
		updateLowBatteryLevelEnabled(lowBatteryActionPref.getValue());
		// Summaries are filled once for the whole tree; later changes update them through
		// onSharedPreferenceChanged.
		initSummaries(getPreferenceScreen());
		findPreference(getString(R.string.pref_key_ptorrent_version)).setSummary(versionName);

	}
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, final Preference preference) {
		// super runs first so that a nested PreferenceScreen has already built its dialog, which
		// the rest of this method decorates with a toolbar.
		super.onPreferenceTreeClick(preferenceScreen, preference);

		// The dialog gets a new drawable built from the activity window background's constant
		// state, so it matches the theme without sharing the activity's drawable instance.
		if (preference != null && (preference instanceof PreferenceScreen) && ((PreferenceScreen) preference).getDialog() != null) {
			((PreferenceScreen) preference).getDialog().getWindow().getDecorView().
				setBackgroundDrawable(getWindow().getDecorView().getBackground().getConstantState().newDrawable());

			final PreferenceScreen prefScreen = ((PreferenceScreen) preference);
			final Dialog dialog = prefScreen.getDialog();

			AppBarLayout toolbarlayout = null;
			View content = dialog.findViewById(android.R.id.list);
			ViewGroup root = (ViewGroup) dialog.findViewById(android.R.id.content);

			// From N on, the list's LinearLayout ancestor is tried at grandparent, then parent,
			// then great-grandparent level; each failed cast is printed and the next level is
			// tried.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				LinearLayout root1 = null;

				try {
					root1 = ((LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (root1 == null) {
					try {
						root1 = ((LinearLayout) dialog.findViewById(android.R.id.list).getParent());
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (root1 == null) {
						try {
							root1 = ((LinearLayout) dialog.findViewById(android.R.id.list).getParent().getParent().getParent());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				toolbarlayout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root1, false);

				root1.addView(toolbarlayout, 0);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Between Jelly Bean and N the list's direct parent is used as the container.
				LinearLayout root1 = ((LinearLayout) dialog.findViewById(android.R.id.list).getParent());
				toolbarlayout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root1, false);

				root1.addView(toolbarlayout, 0);
			} else {
				// On older versions there is no LinearLayout to reuse, so the list is moved into a
				// new vertical one below the toolbar.
				ListView content2 = (ListView) root.getChildAt(0);

				root.removeAllViews();

				LinearLayout root1 = new LinearLayout(this);
				root1.setOrientation(LinearLayout.VERTICAL);
				root1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				toolbarlayout = (AppBarLayout) LayoutInflater.from(this).inflate(R.layout.toolbar_settings, root, false);

				root1.addView(toolbarlayout);
				root1.addView(content2);

				root.addView(root1);
			}

			if (content != null) {
				// Only the side padding is cleared; top and bottom padding stay as they were.
				content.setPadding(0, content.getPaddingTop(), 0, content.getPaddingBottom());
			}

			Toolbar bar = (Toolbar) toolbarlayout.getChildAt(0);
			bar.setTitle(prefScreen.getTitle());
			bar.setNavigationOnClickListener(new View.OnClickListener()
			{

				@Override
				public final void onClick(View view)
				{
					// The back arrow closes only this nested screen's dialog, not the activity.
					dialog.dismiss();
				}
			});
		}
		// Returns false whatever happened above.
		return false;
	}
	@Override
	protected void onResume() {
		// Set up a listener whenever a key changes
		super.onResume();
		// Registered on the screen's shared preferences and removed again in onPause.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// findPreference gives null for a key that is not on the screen; updateSummary ignores
		// null, and every instanceof test below then fails, so nothing else happens.
		Preference pref = findPreference(key);
		updateSummary(pref);

		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (pref instanceof ListPreference) {

			// Stored values for these list keys must parse as integers, or parseInt throws; a
			// missing value reads as 0.
			int value = Integer.parseInt(defaultPrefs.getString(pref.getKey(), "0"));

			if (pref.getKey().equals(getString(R.string.pref_key_downloadLimit))) {
				tr(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_uploadLimit))) {
				ul(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_encryption_level))) {
				ts(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_networkUsage))) {
				// Network usage and battery action are re-read from their preference objects
				// instead of using the value parsed above.
				value = Integer.parseInt(networkUsagePref.getValue());
				app.setNetworkType(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_action_on_low_battery))) {
				value = Integer.parseInt(lowBatteryActionPref.getValue());
				// The stored action string is an index into the battery-mode array, so "2" selects
				// its third element; updateBatteryState is called after the new mode is set.
				app.batteryMode = PTorrentApplication.BatteryModeFlags.getBatteryModeValues()[value];
				app.updateBatteryState();
			}
		} else if (pref instanceof EditTextPreference) {
			String text = defaultPrefs.getString(pref.getKey(), "");
			int value = 0;

			// The summary is set again from the stored text and masked for password keys, the same
			// rule updateSummary uses.
			if (pref.getKey().toLowerCase().contains(getString(R.string.pwd))) {
				pref.setSummary("******");
			} else {
				pref.setSummary(text);
			}

			if (pref.getKey().equals(getString(R.string.pref_key_listening_port))) {
				try {
					// Unparsable text leaves value at 0, so the range test below fails too and the
					// previous port is restored after both toasts.
					value = Integer.parseInt(text);
				} catch (NumberFormatException exc) {
					Toast.makeText(getApplicationContext(), getString(R.string.invalid_input) + getString(R.string.colon) + text, Toast.LENGTH_LONG).show();
				}

				// Ports 1024 to 65535 are accepted. For example, 80 or 70000 is rejected, and the
				// last accepted text is written back, which fires this listener again with that
				// valid port.
				if (value >= 1024 && value <= 65535) {
					listeningPort = text;

					// un is given the port and may return a different number; when it does, the
					// summary shows the returned number while the stored text stays as typed.
					int rvalue = un(value);

					if (rvalue != value) {
						pref.setSummary(String.valueOf(rvalue));
					}
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.select_port_range), Toast.LENGTH_LONG).show();
					listeningPortPref.setText(listeningPort);
				}
			} else if (pref.getKey().equals(getString(R.string.pref_key_proxy_port))) {
				try {
					value = Integer.parseInt(text);
				} catch (NumberFormatException exc) {
					Toast.makeText(getApplicationContext(), getString(R.string.invalid_input) + getString(R.string.colon) + text, Toast.LENGTH_LONG).show();
				}

				// Same range rule for the proxy port, but no native call is made; an accepted
				// value is only cached in proxyPort.
				if (value >= 1024 && value <= 65535) {
					proxyPort = text;
				} else {
					Toast.makeText(getApplicationContext(), getString(R.string.select_port_range), Toast.LENGTH_LONG).show();
					proxyPortPref.setText(proxyPort);
				}
			}
		} else if (pref instanceof SeekBarPreference) {
			int value = defaultPrefs.getInt(pref.getKey(), 0);

			if (pref.getKey().equals(getString(R.string.pref_key_maxActiveDownloads))) {
				dt(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_maxActiveSeeds))) {
				fo(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_maxOpenConnection))) {
				sp(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_maxIncomingConnection))) {
				ie(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_maxConnectionsPerTorrent))) {
				jb(value);
			} else if (pref.getKey().equals(getString(R.string.pref_key_low_battery_level))) {
				app.lowBatteryLevel = value;
				app.updateBatteryState();
			}
		} else if (pref instanceof CheckBoxPreference) {
			boolean enable = defaultPrefs.getBoolean(pref.getKey(), false);

			if (pref.getKey().equals(getString(R.string.pref_key_random_port))) {
				// Only switching this on does anything. The port from rm is stored as the
				// listening-port text, and that write reaches this listener again under the
				// listening-port key, where it is range-checked and passed to un.
				if (enable) {
					int port = rm();
					SharedPreferences.Editor edit = defaultPrefs.edit();
					edit.putString(getString(R.string.pref_key_listening_port), Integer.toString(port));
					edit.apply();
				}
			} else if (pref.getKey().equals(getString(R.string.pref_key_dht))) {
				ht(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_utp))) {
				pe(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_pex))) {
				on(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_local_peer_discovery))) {
				to(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_unpnp))) {
				ba(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_nat_pmp))) {
				ya(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_watch_incoming_directory))) {
				// The directory is re-read from storage so that the current path is sent along
				// with the new checkbox state.
				incomingDir = defaultPrefs.getString(getString(R.string.pref_key_default_incoming_dir), defaultIncomingDir);
				ko(enable, incomingDir);
			} else if (pref.getKey().equals(getString(R.string.pref_key_move_completed_torrent))) {
				completedDir = defaultPrefs.getString(getString(R.string.pref_key_default_completed_dir), defaultCompletedDir);
				ye(enable, completedDir);
			} else if (pref.getKey().equals(getString(R.string.pref_key_media_scanner))) {
				// Any change of this box installs a click listener instead of scanning right away;
				// after that, each click that leaves the box checked broadcasts a media-scanner
				// request for completedDir and shows a toast.
				mediaScannerPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						if (mediaScannerPref.isChecked()) {
							File directory = new File(completedDir);

							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							intent.setData(Uri.fromFile(directory));
							sendBroadcast(intent);

							Toast.makeText(getApplicationContext(), getString(R.string.media_scanner_enabled), Toast.LENGTH_SHORT).show();
						}

						return true;
					}

				});
			} else if (pref.getKey().equals(getString(R.string.pref_key_tab_peers_show_debug_flags))) {
				app.showPeerDebugFlags = enable;
			} else if (pref.getKey().equals(getString(R.string.pref_key_tab_peers_enable_sorting_of_peers))) {
				ne(enable);
			} else if (pref.getKey().equals(getString(R.string.pref_key_enable_scheduling))) {
				app.schedulingEnabled = enable;
			} else if (pref.getKey().equals(getString(R.string.pref_key_shutdown_after_completed))) {
				app.shutdownAfterCompleted = enable;
			}
		} else if (pref instanceof TimePreference) {
			int value;
			TimePreference timePref = (TimePreference) pref;

			if (pref.getKey().equals(getString(R.string.pref_key_enable_scheduling_start_time))) {
				// Times are kept on the application as minutes since midnight, so 22:30 becomes 22
				// * 60 + 30 = 1350.
				value = timePref.hour * 60 + timePref.minute;

				app.scheduleStartMinute = value;
			} else if (pref.getKey().equals(getString(R.string.pref_key_enable_scheduling_end_time))) {
				value = timePref.hour * 60 + timePref.minute;

				app.scheduleEndMinute = value;
			}
		}
	}

	public native void pe(boolean prefer);

	public native int rm();

	public native void sp(int numConnections);

	public native void to(boolean enableLPD);

	public native void tr(int value);

	public native void ts(int value);

	public native void ul(int value);

	public native int un(int port);

	public native void ya(boolean enableNatPMP);

	public native void ye(boolean enableCompletedTorrent, String path);
}
