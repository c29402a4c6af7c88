package com.dravetor.ptorrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends AppTestSupport {

	@Test
	public void mainActivityComesUpWithItsDrawerAndTheServiceRuns() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer = activity.findViewById(R.id.listview_drawer_fragment);
		assertEquals(7, drawer.getAdapter().getCount());

		MyService service = startService();
		ticks(2);
		assertTrue(app().initialized);
		assertNotNull(service.notificationBuilder);
		assertTrue(app().statusText.toString().startsWith("Paused"));
	}
}
