package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestSupport {

	@Test
	public void mainActivityComesUpWithItsDrawerAndTheServiceRuns() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.listview_drawer_fragment);
		assertEquals(7, drawer.getAdapter().getCount());
		shadowOf(drawer).performItemClick(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals("un", open.getAction());
		assertEquals(".torrent", open.getStringExtra("ku"));
		assertEquals(0, ((DrawerAdapter) drawer.getAdapter()).selectedPosition);
		shadowOf(drawer).performItemClick(3);
		assertEquals(SpeedGraphActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(drawer).performItemClick(4);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(4, ((DrawerAdapter) drawer.getAdapter()).selectedPosition);

		MyService service = startService();
		ticks(2);
		assertTrue(app().initialized);
		assertNotNull(service.notificationBuilder);
		assertTrue(app().statusText.toString().startsWith("Paused"));
	}
}
