/*
 * Tests the home tab's "hot" and "album" children and the album screen. Tapping a tab marks it
 * white and the others with the bottom menu color. A list shows a grid row per page and loads the
 * next page when scrolled to its footer. Paging stops once a reply's "more" is 0. The helper row()
 * waits until a list row exists and holds its grid, and the other tests use it to read a page. Two
 * tests hold AsyncTasks in a list to count page requests across pause and resume. The last stops
 * the server to check the error views and the refresh button.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.stubs.server.ContentServer;
import com.telvavo.sunshinewallpaper.utils.API;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The home tab's "hot" and "album" children, and the album screen an album opens. */
public class HomeTabsTest extends AppTestBase {

	/** The grid of the list's row at position, once that row is on screen. */
	static GridView row(ListView list, int position) {
		// A ListView keeps children only for visible rows, so the child index is the position
		// minus the first visible position; the row may be missing until the page's reply is
		// handled on the main looper.
		waitFor(() -> {
			View row = list.getChildAt(position - list.getFirstVisiblePosition());
			return row != null && row.findViewById(R.id.fav_gridview) != null;
		});
		return (GridView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.fav_gridview);
	}

	private static int color(View tab) {
		// Tabs are TextViews whose text color shows which one is selected.
		return ((TextView) tab).getCurrentTextColor();
	}

	@Test
	public void hotTabShowsAGridRowPerPageAndLoadsTheNextPageAtTheEnd() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View main = activity.findViewById(R.id.home_tag_main), fav = activity.findViewById(R.id.home_tag_fav);
		fav.performClick();
		// The tapped tab turns white while the other two keep bottom_menu_text_color.
		assertEquals(activity.getResources().getColor(R.color.white), color(fav));
		assertEquals(activity.getResources().getColor(R.color.bottom_menu_text_color), color(main));
		assertEquals(color(main), color(activity.findViewById(R.id.home_tag_album)));

		waitFor(() -> activity.findViewById(R.id.fav_listview) != null);
		ListView list = (ListView) activity.findViewById(R.id.fav_listview);
		// The first page fills row 0 with 20 wallpapers.
		assertEquals(20, row(list, 0).getAdapter().getCount());
		assertEquals(2, list.getCount()); // one row and the footer: no second page before the end
		// Scrolling to the footer asks for the next page, which arrives as a second row of 10.
		list.setSelection(list.getCount() - 1);
		assertEquals(10, row(list, 1).getAdapter().getCount());
	}

	@Test
	public void albumTabStopsPagingAndATappedAlbumOpensItsScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.home_tag_album).performClick();
		waitFor(() -> activity.findViewById(R.id.album_listview) != null);
		ListView list = (ListView) activity.findViewById(R.id.album_listview);
		GridView albums = row(list, 0);
		// The album tab's first page holds 2 albums.
		assertEquals(2, albums.getAdapter().getCount());
		list.setSelection(list.getCount() - 1);
		// The sleep gives time to send any request the end of the list started, and waitFor(() ->
		// true) then drains the looper, so such a page would show up in the count.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(1, list.getCount()); // "more" was 0: the footer is gone and the end asks for nothing

		// Clicks the first album cell the way a user tap would reach the grid's item listener.
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		WallpaperAlbumActivity album = follow(WallpaperAlbumActivity.class);
		assertEquals("山川湖海", ((TextView) album.findViewById(R.id.tv_album_name)).getText().toString());
		ImageView banner = (ImageView) album.findViewById(R.id.iv_album_banner);
		// Compares the ratio instead of exact sizes, and waits because the banner is fetched after
		// the screen opens.
		waitFor(() -> banner.getDrawable().getIntrinsicWidth() == 3 * banner.getDrawable().getIntrinsicHeight()); // 720 x 240
		ListView wallpapers = (ListView) album.findViewById(R.id.ablum_listview);
		JSONObject first = (JSONObject) row(wallpapers, 0).getAdapter().getItem(0);
		// The album's first page has 9 wallpapers.
		assertEquals(9, row(wallpapers, 0).getAdapter().getCount());
		assertEquals("雪山晨光", first.getString("name"));
		assertEquals(0, wallpapers.getFooterViewsCount()); // the last page drops the loading footer
	}

	@Test
	public void albumScreenComingBackAsksForNoPageWhileOneIsOnItsWayOrAfterTheLast() {
		ArrayList<Runnable> requests = new ArrayList<Runnable>();
		// Requests are held as Runnables so the test can see whether resume asks for a page.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		ActivityController<WallpaperAlbumActivity> album = Robolectric.buildActivity(WallpaperAlbumActivity.class,
				new Intent().putExtra("albuminfo", "{\"id\":\"1\",\"name\":\"山川湖海\",\"top_banner\":\"\"}")).setup();
		album.pause().resume(); // the first page is still on its way
		// Only the first page was requested, even though the screen resumed while it was still
		// waiting.
		assertEquals(1, requests.size());
		requests.remove(0).run();
		assertEquals(9, row((ListView) album.get().findViewById(R.id.ablum_listview), 0).getAdapter().getCount());
		album.pause().resume(); // "more" was 0
		// No request is queued, because the last reply said there were no more pages.
		assertEquals(0, requests.size());
	}

	@Test
	public void firstPageFailingShowsTheNetErrorViewAndRefreshLoadsIt() throws Exception {
		// With the server stopped, every page request fails; setting it to null makes the next
		// test's startHost start a fresh one.
		server.stop();
		server = null;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		activity.findViewById(R.id.home_tag_album).performClick();
		waitFor(() -> activity.findViewById(R.id.album_listview) != null);
		// Each tab child has its own net_error_switcher, so it is looked up under the album list's
		// parent rather than from the activity.
		View albumError = ((View) activity.findViewById(R.id.album_listview).getParent()).findViewById(R.id.net_error_switcher);
		waitFor(() -> albumError.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.home_tag_fav).performClick();
		waitFor(() -> activity.findViewById(R.id.fav_listview) != null);
		View hot = (View) activity.findViewById(R.id.fav_listview).getParent();
		View netError = hot.findViewById(R.id.net_error_switcher);
		waitFor(() -> netError.getVisibility() == View.VISIBLE);
		// Once the error shows, the loading view is hidden.
		assertEquals(View.GONE, hot.findViewById(R.id.loading_switcher).getVisibility());
		// leaving the app and coming back tries again and shows the error views, not blank tabs
		controller.pause().resume();
		// Both tabs must again show their error views after the retry on resume.
		waitFor(() -> netError.getVisibility() == View.VISIBLE && albumError.getVisibility() == View.VISIBLE);

		// Restarted on the same port, so the app's URLs reach it again.
		server = ContentServer.start(new URL(API._root).getPort());
		// Only the hot tab's refresh button is pressed, so only that tab is expected to recover.
		hot.findViewById(R.id.net_error_refresh).performClick();
		// row() waits until the refreshed first page is drawn, 20 wallpapers as before.
		assertEquals(20, row((ListView) hot.findViewById(R.id.fav_listview), 0).getAdapter().getCount());
		assertEquals(View.GONE, netError.getVisibility());
	}
}
