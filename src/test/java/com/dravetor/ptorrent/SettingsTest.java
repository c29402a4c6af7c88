/*
 * Robolectric tests of SettingsActivity: the toolbar and the summaries shown on opening, how
 * changed values reach the engine shadow and the application fields, the port range checks, the
 * rows that proxy type and battery action enable, and the folder rows that open the file browser.
 * Each test opens the screen through settings(), which first starts the app, then finds rows by
 * their string-resource keys with pref. It either sets values through the preference objects or
 * calls their listeners directly, then checks the stored preferences, the summaries and the values
 * the engine shadow recorded.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.AppBarLayout;
import android.widget.LinearLayout;

import com.mnm.seekbarpreference.SeekBarPreference;
import com.dravetor.ptorrent.utils.TimePreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestSupport {

	/**
	 * startApp runs first so the application and engine exist when the settings screen is built.
	 */
	SettingsActivity settings() {
		startApp();
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	static <T extends Preference> T pref(SettingsActivity activity, int key) {
		// The cast is unchecked, so a caller that asks for the wrong preference type fails only
		// when the value is used.
		@SuppressWarnings({"unchecked", "deprecation"})
		T preference = (T) activity.findPreference(activity.getString(key));
		return preference;
	}

	static Object engineValue(String setter) {
		// Reads the value the engine shadow recorded for the setter with the given name.
		return ShadowPTorrentApplication.engine().values.get(setter);
	}

	@Test
	public void screenOpensWithItsToolbarAndSummaries() {
		// A stored proxy password should show as asterisks in its summary, never as the text.
		prefs().edit().putString(app().getString(R.string.pref_key_proxy_password), "secret").commit();
		SettingsActivity activity = settings();
		// Three parents up from the list is the root layout, whose first child must be the app
		// bar.
		LinearLayout root = (LinearLayout) activity.findViewById(android.R.id.list).getParent().getParent().getParent();
		assertTrue(root.getChildAt(0) instanceof AppBarLayout);
		assertEquals("6881", pref(activity, R.string.pref_key_listening_port).getSummary().toString());
		assertEquals("******", pref(activity, R.string.pref_key_proxy_password).getSummary().toString());
		assertEquals("WiFi only", pref(activity, R.string.pref_key_networkUsage).getSummary().toString());
		assertEquals(saveDir.getPath(), pref(activity, R.string.pref_key_default_save_dir).getSummary().toString());
		assertEquals("1.7.8", pref(activity, R.string.pref_key_ptorrent_version).getSummary().toString());
	}

	@Test
	public void changesReachTheEngineAndTheApp() {
		SettingsActivity activity = settings();
		((ListPreference) pref(activity, R.string.pref_key_downloadLimit)).setValue("50");
		// Each change is checked right after it is made, at the engine setter it maps to or at the
		// matching application field.
		assertEquals(50, engineValue("tr"));
		((ListPreference) pref(activity, R.string.pref_key_networkUsage)).setValue("3");
		assertEquals(PTorrentApplication.NetworkTypeFlags.NET_ETHERNET, app().networkType);
		((ListPreference) pref(activity, R.string.pref_key_action_on_low_battery)).setValue("2");
		assertEquals(PTorrentApplication.BatteryModeFlags.BATTERY_SHUTDOWN, app().batteryMode);
		((SeekBarPreference) pref(activity, R.string.pref_key_maxActiveDownloads)).setValue(7);
		assertEquals(7, engineValue("dt"));
		((SeekBarPreference) pref(activity, R.string.pref_key_low_battery_level)).setValue(35);
		assertEquals(35, app().lowBatteryLevel);
		((CheckBoxPreference) pref(activity, R.string.pref_key_dht)).setChecked(false);
		assertEquals(false, engineValue("ht"));
		((CheckBoxPreference) pref(activity, R.string.pref_key_enable_scheduling)).setChecked(true);
		assertTrue(app().schedulingEnabled);
		((CheckBoxPreference) pref(activity, R.string.pref_key_shutdown_after_completed)).setChecked(true);
		assertTrue(app().shutdownAfterCompleted);
		((CheckBoxPreference) pref(activity, R.string.pref_key_move_completed_torrent)).setChecked(true);
		assertTrue(ShadowPTorrentApplication.engine().settings.pa);
		((TimePreference) pref(activity, R.string.pref_key_enable_scheduling_start_time)).setTime(7, 30);
		// Times are kept as minutes after midnight: 7:30 is 7 * 60 + 30 = 450, and 23:59 is 1439.
		assertEquals(450, app().scheduleStartMinute);
		((TimePreference) pref(activity, R.string.pref_key_enable_scheduling_end_time)).setTime(23, 59);
		assertEquals(1439, app().scheduleEndMinute);
	}

	@Test
	public void portsOutsideTheRangeAreRefused() {
		SettingsActivity activity = settings();
		EditTextPreference port = pref(activity, R.string.pref_key_listening_port);
		port.setText("7000");
		assertEquals(7000, ShadowPTorrentApplication.engine().port);
		// Port 80 is below 1024 and non-numeric text is refused too; both keep the last valid
		// value, 7000.
		port.setText("80");
		assertEquals("7000", port.getText());
		port.setText("port");
		assertEquals("7000", port.getText());
		assertEquals("Select a port from 1024 to 65535", ShadowToast.getTextOfLatestToast());

		EditTextPreference proxyPort = pref(activity, R.string.pref_key_proxy_port);
		// 70000 is above 65535, so the proxy port keeps its default, 1080.
		proxyPort.setText("70000");
		assertEquals("1080", proxyPort.getText());

		((CheckBoxPreference) pref(activity, R.string.pref_key_random_port)).setChecked(true);
		// With a random port turned on, the port the engine chose is written back to the
		// preference and to the summary.
		String random = String.valueOf(ShadowPTorrentApplication.engine().port);
		assertEquals(random, prefs().getString(app().getString(R.string.pref_key_listening_port), null));
		assertEquals(random, port.getSummary().toString());
	}

	@Test
	public void proxyTypeAndBatteryActionEnableTheirRows() {
		SettingsActivity activity = settings();
		ListPreference proxyType = pref(activity, R.string.pref_key_proxy_type);
		assertFalse(pref(activity, R.string.pref_key_proxy_username).isEnabled());
		// The change listener is called directly, since setValue alone does not invoke it.
		proxyType.getOnPreferenceChangeListener().onPreferenceChange(proxyType, "3");
		assertTrue(pref(activity, R.string.pref_key_proxy_password).isEnabled());
		// Proxy type 6 disables the port row and sets its text to 4444.
		proxyType.getOnPreferenceChangeListener().onPreferenceChange(proxyType, "6");
		assertFalse(pref(activity, R.string.pref_key_proxy_port).isEnabled());
		assertEquals("4444", ((EditTextPreference) pref(activity, R.string.pref_key_proxy_port)).getText());

		ListPreference action = pref(activity, R.string.pref_key_action_on_low_battery);
		assertFalse(pref(activity, R.string.pref_key_low_battery_level).isEnabled());
		// The battery-level row is enabled only once an action such as "1" is chosen.
		action.getOnPreferenceChangeListener().onPreferenceChange(action, "1");
		assertTrue(pref(activity, R.string.pref_key_low_battery_level).isEnabled());
	}

	@Test
	public void directoryRowsPickFoldersInTheFileBrowser() {
		SettingsActivity activity = settings();
		Preference completed = pref(activity, R.string.pref_key_default_completed_dir);
		// Clicking a folder row starts FileBrowserActivity for result with action "qa".
		completed.getOnPreferenceClickListener().onPreferenceClick(completed);
		Intent browse = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("qa", browse.getAction());
		assertEquals(FileBrowserActivity.class.getName(), browse.getComponent().getClassName());

		// The path comes back in the "bh" extra and is saved to the preference, the summary and
		// the engine's ku setting.
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("bh", "/picked"));
		assertEquals("/picked", prefs().getString(app().getString(R.string.pref_key_default_completed_dir), null));
		assertEquals("/picked", completed.getSummary().toString());
		assertEquals("/picked", ShadowPTorrentApplication.engine().settings.ku);

		// A second result, with no folder row waiting, changes nothing and shows a toast.
		shadowOf(activity).receiveResult(browse, Activity.RESULT_OK, new Intent().putExtra("bh", "/again"));
		assertEquals("No folder setting is waiting for this path", ShadowToast.getTextOfLatestToast());
	}
}
