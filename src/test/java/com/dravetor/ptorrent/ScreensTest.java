/*
 * Robolectric tests of the speed graph screen, the roll-up of speed samples into graph levels, the
 * change-log dialog and the result of the licence check. Each test drives real activities and the
 * application object through AppTestSupport helpers such as startApp, app, prefs and pump, which
 * is used here to wait until a condition holds, and then reads back fields, views and preferences.
 * The graph test also binds SpeedGraphActivity to the running service and checks that it registers
 * itself as the update listener and unregisters on destroy.
 */
package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.androidplot.xy.XYGraphWidget;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreensTest extends AppTestSupport {

	@Test
	public void speedGraphFollowsTheServiceAndKeepsItsGridSize() {
		startApp();
		// Hands bindService the service's own binder, so the activity's bind connects to the
		// already running service and can set itself as its updateListener.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MyService.class), service.onBind(null));
		ActivityController<SpeedGraphActivity> controller = Robolectric.buildActivity(SpeedGraphActivity.class).setup();
		SpeedGraphActivity graph = controller.get();
		pump(() -> service.updateListener == graph);
		assertEquals("Seconds", graph.mySimpleXYPlot.getDomainTitle().getText());
		assertTrue(graph.mySimpleXYPlot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.LEFT));
		assertTrue(graph.mySimpleXYPlot.getGraph().isLineLabelEnabled(XYGraphWidget.Edge.BOTTOM));

		// Called directly, before any large sample, so the range axis keeps its smallest unit:
		// KB/s with rangeUnit 1024.
		graph.onUpdated();
		assertEquals("KB/s->", graph.mySimpleXYPlot.getRangeTitle().getText());
		assertEquals(1024, graph.rangeUnit);

		// An upload sample of 3000000 B/s is about 2.86 MB/s, so the test expects the axis to
		// switch to MB/s and the scale to round up to 3 MB, 3 * 1024 * 1024 = 3145728.
		app().recordSpeed(3000000, 0);
		pump(() -> "MB/s->".equals(graph.mySimpleXYPlot.getRangeTitle().getText()));
		assertEquals(3 * 1024 * 1024, app().downloadGraphScale.intValue());
		// The download sample was 0, and the expected text shows the number padded to five places
		// before the unit.
		assertEquals("  Down:     0 B/s", ((TextView) graph.findViewById(R.id.speed_graph_session_download_textview)).getText().toString());

		((Spinner) graph.findViewById(R.id.spinner_nav)).setSelection(6);
		pump(() -> graph.gridIndex == 6);
		assertEquals("Hours", graph.mySimpleXYPlot.getDomainTitle().getText());
		// Destroying the screen must clear the listener, and a fresh screen must come back at grid
		// 6 with uploadGraph pointing at that level's series.
		controller.pause().stop().destroy();
		assertNull(service.updateListener);
		SpeedGraphActivity again = Robolectric.buildActivity(SpeedGraphActivity.class).setup().get();
		assertEquals(6, again.gridIndex);
		assertSame(app().uploadGraphs[6], app().uploadGraph);
	}

	@Test
	public void speedSamplesRollUpThroughNineLevels() throws Exception {
		// initializeOnce runs on its own thread, and join waits for it so the nine graph levels
		// exist before any sample is recorded.
		Thread init = new Thread(app()::initializeOnce);
		init.start();
		init.join();
		assertEquals(9, app().uploadGraphs.length);
		// Level 1 averages five samples, level 2 two of those: ten samples 10..100 give 30, 80 and 55.
		for (int i = 1; i <= 10; i++) app().recordSpeed(i * 10, i * 20);
		// Level 0 holds the latest raw sample, and level 1 the latest five-sample average (60..100
		// gives 80).
		assertEquals(100, app().uploadSpeeds[0]);
		assertEquals(80, app().uploadSpeeds[1]);
		// Index 1 of the level-1 series holds the first average, 30.
		assertEquals(30, app().uploadGraphs[1].getY(1).intValue());
		assertEquals(55, app().uploadSpeeds[2]);
		// Download samples are twice the upload ones (20..200), so their level-1 averages are 60
		// and 160 and level 2 gives 110.
		assertEquals(110, app().downloadSpeeds[2]);
		// Level 3 has no value yet from these ten samples, so it stays 0.
		assertEquals(0, app().uploadSpeeds[3]);
		assertEquals(11, app().uploadGraphs[0].size());
		assertEquals(100, app().uploadGraphs[0].getMaxValue().intValue());
		// Thirty more samples of 1 cap level 0 at 25 points and push the earlier peak of 100 out,
		// so the maximum drops to 1.
		for (int i = 0; i < 30; i++) app().recordSpeed(1, 1);
		assertEquals(25, app().uploadGraphs[0].size());
		assertEquals(1, app().uploadGraphs[0].getMaxValue().intValue());
	}

	@Test
	public void changeLogIsShownOncePerVersion() {
		// The agreement was accepted before, so its dialog does not show.
		prefs().edit().putBoolean(app().getString(R.string.eula_prefix), true).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// The first launch with no stored change-log flag should show the dialog and then store
		// change_log_178.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("pTorrent Version 1.7.8", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Thanks for buying"));
		assertTrue(prefs().getBoolean("change_log_178", false));

		// reset clears the recorded dialog, so a null result after the second launch proves no
		// dialog was shown.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void licenceServerRefusesAndOnlyAnAcceptedCheckMarksTheAppLicensed() {
		MainActivity main = startApp();
		// Drawer item 5 asks for the licence check by starting LicencedMainActivity for result
		// with request code 9.
		main.onDrawerItemSelected(5);
		ShadowActivity.IntentForResult check = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(9, check.requestCode);
		assertEquals(LicencedMainActivity.class.getName(), check.intent.getComponent().getClassName());

		LicencedMainActivity licence = Robolectric.buildActivity(LicencedMainActivity.class, check.intent).setup().get();
		// The licence screen finishes at once with RESULT_CANCELED, standing for a refusal.
		assertTrue(licence.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(licence).getResultCode());
		// A cancelled result must leave proLicensed false; only RESULT_OK sets it and stores the
		// licenced preference.
		shadowOf(main).receiveResult(check.intent, Activity.RESULT_CANCELED, null);
		assertFalse(app().proLicensed);

		shadowOf(main).receiveResult(check.intent, Activity.RESULT_OK, new Intent());
		assertTrue(app().proLicensed);
		assertTrue(prefs().getBoolean(app().getString(R.string.licenced), false));
	}
}
