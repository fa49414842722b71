/*
 * Tests the class tab and the wallpaper list a class opens. The first test waits for the
 * AsymmetricGridView to lay out its first row, then checks two columns as wide as the grid's
 * column width. In each, a cell's height must equal that width times the class's unit count. It
 * then taps one class and follows the intent into WallPaperListActivity to check that class's
 * first page. The second test has AsyncTasks queue up instead of running, so it can pause and
 * resume while the first page request is still waiting and count the requests made.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.widgets.asymmetricgridview.widget.AsymmetricGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The class tab's grid of classes and the wallpaper list a class opens. */
public class ClassTest extends AppTestBase {

	@Test
	public void classesFillTwoColumnsCellsTallAndATapOpensTheClassList() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.tab_class).performClick();
		waitFor(() -> activity.findViewById(R.id.listView) != null);
		AsymmetricGridView grid = (AsymmetricGridView) activity.findViewById(R.id.listView);
		// Both conditions are needed because the height checks below multiply by the column width,
		// which is 0 until layout.
		waitFor(() -> grid.getChildCount() > 0 && grid.getColumnWidth() > 0);

		// catalogue: 风景 2, 动漫 1, 城市 3, 萌宠 1, 简约 2 units tall, a unit being a column's width
		Map<String, Integer> cells = Map.of("风景", 2, "动漫", 1, "城市", 3, "萌宠", 1, "简约", 2);
		// Keyed by the label, so the last assertion proves every class in the catalogue appeared
		// in the first row and nothing else did.
		Map<String, View> shown = new HashMap<String, View>();
		// All cells sit in the grid's first child, which holds one view group per column.
		ViewGroup row = (ViewGroup) grid.getChildAt(0);
		assertEquals(2, row.getChildCount());
		for (int c = 0; c < 2; c++) {
			ViewGroup column = (ViewGroup) row.getChildAt(c);
			assertEquals(grid.getColumnWidth(), column.getWidth());
			for (int i = 0; i < column.getChildCount(); i++) {
				View cell = column.getChildAt(i);
				String name = ((TextView) cell.findViewById(R.id.class_name_txt)).getText().toString();
				// With a column width of 100 px, the class of 3 units must be 300 px tall and
				// those of 1 unit 100 px.
				assertEquals(name, grid.getColumnWidth() * cells.get(name), cell.getHeight());
				shown.put(name, cell);
			}
		}
		assertEquals(cells.keySet(), shown.keySet());

		shown.get("城市").performClick();
		// Fails unless the tap started an intent that resolves to WallPaperListActivity.
		WallPaperListActivity list = follow(WallPaperListActivity.class);
		assertEquals("城市", ((TextView) list.findViewById(R.id.tv_class_name)).getText().toString());
		ListView wallpapers = (ListView) list.findViewById(R.id.listView);
		// Row 0 of the list is a grid of thumbnails holding the whole first page.
		GridView thumbs = HomeTabsTest.row(wallpapers, 0);
		assertEquals(7, thumbs.getAdapter().getCount()); // the class's 7 wallpapers
		assertEquals("夜色霓虹", ((JSONObject) thumbs.getAdapter().getItem(0)).getString("name"));
	}

	@Test
	public void comingBackWhileThePageIsOnItsWayAsksForItOnce() {
		ArrayList<Runnable> requests = new ArrayList<Runnable>();
		// Each AsyncTask is added to requests as a Runnable instead of running, so the test
		// decides when a reply arrives.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<WallPaperListActivity> list = Robolectric.buildActivity(WallPaperListActivity.class,
				new Intent().putExtra("classinfo", "{\"id\":\"3\",\"name\":\"城市\"}")).setup();
		list.pause().resume(); // the first page is still on its way
		// A single queued task shows that resume did not start a second request for the page still
		// waiting.
		assertEquals(1, requests.size());
		// Running the held task delivers the page, after which the first row shows all 7
		// wallpapers.
		requests.remove(0).run();
		ListView wallpapers = (ListView) list.get().findViewById(R.id.listView);
		assertEquals(7, HomeTabsTest.row(wallpapers, 0).getAdapter().getCount());
	}
}
