/*
 * Drives the search screen: opening it from the main screen, the cloud words, typed and tapped
 * keywords, the wallpaper and ring result pages, ring previews, searches made in quick succession,
 * and the saved history. search types a keyword, presses the search button and waits for the
 * container to hold a SearchMainFragment. history reads the stored keywords back from the app
 * database, so the tests check what was recorded rather than what was drawn. Ring previews are
 * observed through a ShadowMediaPlayer create listener and per-URL MediaInfo entries, as in the
 * ring tab tests.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.widgets.tagview.TagView;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.fragments.SearchMainFragment;
import com.telvavo.sunshinewallpaper.models.RingData;
import com.telvavo.sunshinewallpaper.models.db.DBSearchKeyword;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SearchTest extends AppTestBase {

	/** Opens the search screen from the main screen's search box and waits for the cloud words. */
	private SearchActivity openSearch() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Tapping the main screen's search box starts SearchActivity, which the test then follows.
		main.findViewById(R.id.edit_search).performClick();
		SearchActivity activity = follow(SearchActivity.class);
		ListView words = (ListView) activity.findViewById(R.id.listview_cloud_words);
		// The screen is ready once the cloud word list holds its two rows from the server.
		waitFor(() -> words.getAdapter().getCount() == 2);
		return activity;
	}

	private static void search(SearchActivity activity, String keyword) {
		((EditText) activity.findViewById(R.id.edit_search)).setText(keyword);
		activity.findViewById(R.id.btn_search).performClick();
		// Waits until the result fragment has taken the container; earlier, findFragmentById
		// returns some other fragment or null.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchMainFragment);
	}

	private static ArrayList<String> history() {
		// Keeps the order getAllSearchKeyword returns. The tests use containsAll, or a list of one
		// entry, so they never rely on that order.
		ArrayList<String> out = new ArrayList<String>();
		for (DBSearchKeyword k : SSWallpaperApplication.getInstance().getDatabase().getAllSearchKeyword()) {
			out.add(k.keyword);
		}
		return out;
	}

	/** The search box, a typed keyword, its wallpaper and ring pages, and the history. */
	@Test
	public void keywordShowsWallpaperAndRingResultsAndIsRecorded() {
		SearchActivity activity = openSearch();
		((EditText) activity.findViewById(R.id.edit_search)).setText("  ");
		activity.findViewById(R.id.btn_search).performClick();
		assertEquals(0, history().size());

		search(activity, "晨");
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		ListView walls = (ListView) page.findViewById(R.id.search_listview);
		waitFor(() -> walls.getAdapter() != null);
		// Builds row 0 from the adapter with no convertView, so the check does not depend on
		// layout having run. The grid inside holds one matching wallpaper.
		GridView grid = (GridView) walls.getAdapter().getView(0, null, walls).findViewById(R.id.fav_gridview);
		assertEquals(1, grid.getAdapter().getCount());
		// A thumb tap starts WallPaperActivity, and the test reads that intent instead of
		// launching it.
		grid.performItemClick(grid, 0, 0);
		assertEquals(WallPaperActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView rings = (ListView) page.findViewById(R.id.swipe_listview);
		page.findViewById(R.id.btn_ring).performClick();
		waitFor(() -> rings.getVisibility() == View.VISIBLE);
		View row = rings.getAdapter().getView(0, null, rings);
		assertEquals("晨曦", ((TextView) row.findViewById(R.id.tv_comment_title)).getText().toString());
		// Registers row 0's URL with a 1000 ms duration and no preparation delay. The one-element
		// array lets the listener lambda hand its shadow back to the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((RingData) rings.getAdapter().getItem(0)).remoteurl),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		row.findViewById(R.id.front).performClick();
		waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);

		// This keyword has no rings, so the ring page, the list's parent, shows its no-data
		// switcher. Its wallpaper grid holds 2 thumbs, and both keywords are now in the history.
		search(activity, "猫咪");
		View ringPage = (View) rings.getParent();
		waitFor(() -> ringPage.findViewById(R.id.no_data_switcher).getVisibility() == View.VISIBLE);
		page.findViewById(R.id.btn_wallpaper).performClick();
		waitFor(() -> walls.getVisibility() == View.VISIBLE);
		grid = (GridView) walls.getAdapter().getView(0, null, walls).findViewById(R.id.fav_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(2, history().size());
		assertTrue(history().containsAll(Arrays.asList("晨", "猫咪")));

		// a keyword searched while the last one's page is still on its way shows its own results
		EditText box = (EditText) activity.findViewById(R.id.edit_search);
		// Two searches back to back: the first keyword's reply must not overwrite the second's, so
		// the grid shows the second keyword's 2 thumbs.
		box.setText("晨");
		activity.findViewById(R.id.btn_search).performClick();
		box.setText("猫咪");
		activity.findViewById(R.id.btn_search).performClick();
		waitFor(() -> walls.getVisibility() == View.VISIBLE);
		grid = (GridView) walls.getAdapter().getView(0, null, walls).findViewById(R.id.fav_gridview);
		assertEquals(2, grid.getAdapter().getCount());

		// swiping to the ring page marks the ring button
		((ViewPager) page.findViewById(R.id.vPager)).setCurrentItem(1);
		assertTrue(page.findViewById(R.id.btn_ring).isSelected());
		assertFalse(page.findViewById(R.id.btn_wallpaper).isSelected());
	}

	/** On the ring page only the last tapped ring plays, one that cannot be opened is not prepared, and a search made while a page loads shows only its own rings. */
	@Test
	public void ringPagePlaysOnlyTheLastTappedRingAndShowsOnlyTheLatestSearch() {
		// Built directly, without going through the main screen.
		ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity activity = screen.get();
		search(activity, "民乐团");
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		ListView rings = (ListView) page.findViewById(R.id.swipe_listview);
		page.findViewById(R.id.btn_ring).performClick();
		waitFor(() -> rings.getVisibility() == View.VISIBLE);
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
		// Row 0 prepares for 600000 ms and row 1 at once. Tapping both ends the first player while
		// it is still preparing, and the second starts.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((RingData) rings.getAdapter().getItem(0)).remoteurl),
				new ShadowMediaPlayer.MediaInfo(1000, 600000));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((RingData) rings.getAdapter().getItem(1)).remoteurl),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		rings.getAdapter().getView(0, null, rings).findViewById(R.id.front).performClick();
		rings.getAdapter().getView(1, null, rings).findViewById(R.id.front).performClick();
		waitFor(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
		// row 2's audio cannot be opened
		rings.getAdapter().getView(2, null, rings).findViewById(R.id.front).performClick();
		// Checked with no wait, because the player for row 2 is created as soon as the tap
		// happens.
		assertEquals(ShadowMediaPlayer.State.IDLE, players.get(2).getState());

		((EditText) activity.findViewById(R.id.edit_search)).setText("钢琴坊");
		activity.findViewById(R.id.btn_search).performClick();
		((EditText) activity.findViewById(R.id.edit_search)).setText("古琴社");
		activity.findViewById(R.id.btn_search).performClick();
		waitFor(() -> rings.getVisibility() == View.VISIBLE);
		assertEquals("高山流水", ((RingData) rings.getAdapter().getItem(0)).name);
		assertEquals(3, rings.getAdapter().getCount());

		// leaving the screen ends the preview
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(((RingData) rings.getAdapter().getItem(0)).remoteurl),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		rings.getAdapter().getView(0, null, rings).findViewById(R.id.front).performClick();
		waitFor(() -> players.size() == 4 && players.get(3).getState() == ShadowMediaPlayer.State.STARTED);
		screen.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, players.get(3).getState());
	}

	/** A tapped cloud word searches (no wallpaper matches it); the next visit shows the cached words and the history. */
	@Test
	public void tagTapSearchesAndNextVisitShowsCachedWordsAndHistoryUntilCleared() {
		// With no stored keywords, the history block starts hidden.
		SearchActivity activity = openSearch();
		assertEquals(View.GONE, activity.findViewById(R.id.ll_search_history).getVisibility());
		ListView words = (ListView) activity.findViewById(R.id.listview_cloud_words);
		// The row bound again (as after a resize) keeps its group's three tags.
		View row = words.getAdapter().getView(1, null, words);
		TagView tags = (TagView) words.getAdapter().getView(1, row, words).findViewById(R.id.tv_tagview);
		assertEquals(3, tags.getChildCount());
		assertEquals(0xFF333333, ((TextView) tags.getChildAt(2)).getCurrentTextColor());
		// Tapping a cloud word runs a search for it. No wallpaper matches it, so the no-data view
		// shows, the list is hidden, and the history holds only that word.
		tags.getChildAt(0).performClick();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SearchMainFragment);
		View page = activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
		waitFor(() -> page.findViewById(R.id.no_data_switcher).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.search_listview).getVisibility());
		assertEquals("[晨曦]", history().toString());

		// With the server stopped, the second visit can only show cloud words it has cached, and
		// it still shows 2.
		server.stop();
		server = null;
		ActivityController<SearchActivity> visit = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity again = visit.get();
		waitFor(() -> ((ListView) again.findViewById(R.id.listview_cloud_words)).getAdapter().getCount() == 2);
		View block = again.findViewById(R.id.ll_search_history);
		assertEquals(View.VISIBLE, block.getVisibility());
		// leaving the app and coming back shows the history once
		visit.pause().stop().restart().start().resume();
		TagView history = (TagView) again.findViewById(R.id.tagview);
		assertEquals(1, history.getChildCount());
		assertEquals("晨曦", ((TextView) history.getChildAt(0)).getText().toString());
		// Clearing hides the block and empties the stored keywords.
		again.findViewById(R.id.tv_clear_history).performClick();
		assertEquals(View.GONE, block.getVisibility());
		assertEquals(0, history().size());
	}
}
