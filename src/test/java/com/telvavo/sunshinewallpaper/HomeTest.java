/*
 * Tests the home tab's date list, the back key and what happens when the server is down. The first
 * test waits for the list's adapter, then builds every row through getView and checks that the
 * dates fall strictly and that each row has thumbnails. The second checks that only back is
 * consumed and that the first press just shows a toast. The third stops the server and checks that
 * the error view replaces the loading view and stays after pause and resume. After restarting the
 * server, refresh fills the list.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.stubs.server.ContentServer;
import com.telvavo.sunshinewallpaper.utils.API;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTestBase {

	@Test
	public void homeTabShowsTheServersDatesNewestFirstWithTheirThumbs() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.new_listview);
		// The adapter is set only once the server's reply has been handled.
		waitFor(() -> list.getAdapter() != null);

		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.loading_switcher).getVisibility());
		ListAdapter adapter = list.getAdapter();
		// The server gives at least 3 dates.
		assertTrue(adapter.getCount() >= 3);
		// Dates compare as strings: each must sort strictly before the one above it, which also
		// rejects two equal dates, and the first is compared with "9999".
		String previous = "9999";
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView with no view to reuse builds each row fresh, so rows off screen are checked
			// too.
			View row = adapter.getView(i, null, list);
			String date = ((TextView) row.findViewById(R.id.date_text)).getText().toString();
			assertTrue(date + " after " + previous, date.compareTo(previous) < 0);
			previous = date;
			// Each date's grid must hold at least one thumbnail.
			assertTrue(((GridView) row.findViewById(R.id.thumbs_grid)).getAdapter().getCount() > 0);
		}
	}

	@Test
	public void backAsksForASecondPressAndOtherKeysGoOnToTheSystem() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// false means the activity left the volume key to the system.
		assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		// The first back press is consumed and only shows a toast; the activity is not finishing.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序！", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void serverDownShowsNetErrorAndRefreshFillsTheListOnceItIsUp() throws Exception {
		// Stopping the server makes the home page request fail; null lets the next test's
		// startHost start a new one.
		server.stop();
		server = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View netError = activity.findViewById(R.id.net_error_switcher);
		// Waits because the failure is reported through the main looper after the request ends.
		waitFor(() -> netError.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.loading_switcher).getVisibility());
		// leaving the app and coming back tries again and shows the error view, not a blank tab
		controller.pause().resume();
		waitFor(() -> netError.getVisibility() == View.VISIBLE);

		// Restarted on the port API._root names, so the refresh reaches it.
		server = ContentServer.start(new URL(API._root).getPort());
		activity.findViewById(R.id.net_error_refresh).performClick();
		ListView list = (ListView) activity.findViewById(R.id.new_listview);
		// Refresh fills the list once the new reply arrives, and the error view is hidden again.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertEquals(View.GONE, netError.getVisibility());
	}
}
