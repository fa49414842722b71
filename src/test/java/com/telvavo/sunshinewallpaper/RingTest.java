/*
 * Drives the main screen's ring tab under Robolectric against the server's ring data. It covers
 * the class tabs, paging, previews through shadow media players, setting the phone ring, the
 * cached class list and late replies. openRingTab registers a create listener before the activity
 * is built, so every player the app makes is appended to players in creation order; the tests
 * index into that list. playable and slow register audio for a URL before the row is tapped. row
 * scrolls a position into view first, because the list only holds views for the rows it shows.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.telvavo.common.widgets.swipelistview.SwipeListView;
import com.telvavo.sunshinewallpaper.adpaters.RingListAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBRing;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class RingTest extends AppTestBase {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SwipeListView list;
	/**
	 * Shadows in creation order: players.get(i) is the (i+1)-th player the app built since
	 * openRingTab, so the tests' indexes count every player ever made.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	/** Opens the main screen's ring tab; its list fills as the server answers. */
	private RingListAdapter openRingTab() {
		// Set before buildActivity so that any player created from then on is recorded.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		activity.findViewById(R.id.tab_ring).performClick();
		waitFor(() -> activity.findViewById(R.id.swipe_listview) != null);
		list = (SwipeListView) activity.findViewById(R.id.swipe_listview);
		// The list wraps its adapter in a HeaderViewListAdapter, so the RingListAdapter has to be
		// unwrapped to read counts and items.
		return (RingListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private ViewGroup tabs() {
		// The class tabs are the children of the first child of listview_ringclass; the tests
		// count, read and click them.
		return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.listview_ringclass)).getChildAt(0);
	}

	private View row(int position, int id) {
		// getChildAt takes an index among visible children, so an off-screen position is selected
		// first. For example, with the first visible position at 3, position 5 is child 2.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			waitFor(() -> true);
		}
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id);
	}

	/** Device part: the player knows the ring's audio. */
	private void playable(String url) {
		// A 5000 ms duration with a preparation delay of 0, so a prepare for this URL completes at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 0));
	}

	/** Device part: the ring's audio stays preparing (the test's clock never reaches its end). */
	private void slow(String url) {
		// A preparation delay of 600000 ms keeps the player in PREPARING for the rest of the test.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(5000, 600000));
	}

	/**
	 * With three class tabs the first is selected and shows a first page of 20 rings; the class
	 * list is also saved to ringclass.dat.
	 */
	@Test
	public void ringTabPagesSwitchesClassPlaysStopsAndSetsThePhoneRing() {
		RingListAdapter adapter = openRingTab();
		waitFor(() -> adapter.getCount() > 0);
		assertEquals(3, tabs().getChildCount());
		assertEquals("流行", ((TextView) tabs().getChildAt(0)).getText().toString());
		assertTrue(tabs().getChildAt(0).isSelected());
		assertEquals(20, adapter.getCount());
		assertEquals("晨曦", adapter.getItem(0).name);
		assertTrue(activity.getFileStreamPath("ringclass.dat").exists());

		// Selecting the last of the 20 rows loads the next page, which takes the count from 20 to
		// 22.
		list.setSelection(19);
		waitFor(() -> adapter.getCount() == 22);

		// The second class replaces the list with its 8 rings. More than two child views means
		// rows have been laid out and can be tapped.
		tabs().getChildAt(1).performClick();
		waitFor(() -> adapter.getCount() == 8 && list.getChildCount() > 2);
		assertEquals("梁祝小提琴", adapter.getItem(0).name);
		assertTrue(tabs().getChildAt(1).isSelected());
		// Both URLs are registered before any tap, because the player needs its MediaInfo when it
		// opens the source.
		playable(adapter.getItem(0).remoteurl);
		playable(adapter.getItem(1).remoteurl);

		row(0, R.id.front).performClick();
		// Exactly one player exists, and it was opened on row 0's URL.
		waitFor(() -> players.size() == 1 && players.get(0).getState() == State.STARTED);
		assertEquals(DataSource.toDataSource(adapter.getItem(0).remoteurl), players.get(0).getDataSource());
		assertEquals(View.VISIBLE, row(0, R.id.back).getVisibility());
		// row 0 stays marked playing when the list redraws it
		adapter.notifyDataSetChanged();
		waitFor(() -> true);
		assertTrue(row(0, R.id.iv_playstate).isSelected());
		// the row stays open while the short class fetches its empty next pages
		long later = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > later);
		assertEquals(View.VISIBLE, row(0, R.id.back).getVisibility());

		// The toast count is taken before the tap, so the later check counts only the toasts this
		// download shows.
		int toasts = ShadowToast.shownToastCount();
		row(0, R.id.iv_phone).performClick();
		// The ring id as text, the form getRing is queried with.
		String rid = adapter.getItem(0).id + "";
		// Waits for three things: a default ringtone URI, a stored ring row for this id, and no
		// threads left in the download service.
		waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null
				&& SSWallpaperApplication.getInstance().getDatabase().getRing("rid", rid) != null
				&& SSWallpaperApplication.getInstance().getDownloadService().mThreads.isEmpty());
		// the start toast and one "set" toast: each progress message keeps its own figures, so only the last ends the download
		assertEquals(toasts + 2, ShadowToast.shownToastCount());
		DBRing saved = SSWallpaperApplication.getInstance().getDatabase().getRing("rid", rid);
		// The saved file lies under the rings folder and is not empty.
		assertTrue(saved.localfile.startsWith(Paths.getRingsPath()) && new File(saved.localfile).length() > 0);
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		// The ringtone URI resolves to a media row whose DATA is the saved file's path and whose
		// TITLE is the ring's name.
		try (Cursor c = activity.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE }, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(saved.localfile, c.getString(0));
			assertEquals("梁祝小提琴", c.getString(1));
		}
		// the phone ring leaves the message sound alone
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));

		// a second tap stops it
		row(0, R.id.front).performClick();
		waitFor(() -> true);
		// The second tap releases the player, which moves it to END.
		assertEquals(State.END, players.get(0).getState());
		assertFalse(row(0, R.id.iv_playstate).isSelected());

		// closing a playing row stops it
		row(1, R.id.front).performClick();
		waitFor(() -> players.size() == 2 && players.get(1).getState() == State.STARTED);
		assertTrue(row(1, R.id.iv_playstate).isSelected());
		list.closeOpenedItems();
		waitFor(() -> players.get(1).getState() == State.END);
		assertFalse(row(1, R.id.iv_playstate).isSelected());
		assertEquals(View.GONE, row(1, R.id.back).getVisibility());
	}

	/** A ring still preparing is released by the next tap and by leaving; a ring that cannot be opened is not prepared. */
	@Test
	public void onlyTheLastTappedRingPlaysAndLeavingOrSwitchingClassReleasesIt() {
		RingListAdapter adapter = openRingTab();
		waitFor(() -> adapter.getCount() == 20 && list.getChildCount() > 2);
		slow(adapter.getItem(0).remoteurl);
		playable(adapter.getItem(2).remoteurl);
		row(0, R.id.front).performClick();
		row(2, R.id.front).performClick();
		waitFor(() -> players.size() == 2 && players.get(1).getState() == State.STARTED);
		assertEquals(State.END, players.get(0).getState());

		// Row 0 again creates a third player, which stays PREPARING; pausing and stopping the
		// activity releases it.
		row(0, R.id.front).performClick();
		assertEquals(State.PREPARING, players.get(2).getState());
		controller.pause().stop();
		assertEquals(State.END, players.get(2).getState());
		controller.restart().start().resume();
		row(0, R.id.front).performClick();
		// The tap after resume makes a fourth player at once, so previews still work after leaving
		// and coming back.
		assertEquals(4, players.size());

		// row 1's audio cannot be opened
		row(1, R.id.front).performClick();
		waitFor(() -> players.size() == 5);
		assertEquals(State.IDLE, players.get(4).getState());

		row(2, R.id.front).performClick();
		waitFor(() -> players.size() == 6 && players.get(5).getState() == State.STARTED);
		// The END check comes before any wait, so the class switch releases the player at once.
		// Once the new class has loaded, row 2 is not marked playing.
		tabs().getChildAt(1).performClick();
		assertEquals(State.END, players.get(5).getState());
		waitFor(() -> adapter.getCount() == 8 && list.getChildCount() > 2);
		assertFalse(row(2, R.id.iv_playstate).isSelected());
	}

	@Test
	public void cachedClassListIsShownFirstAndTheServersListIsSavedForTheNextVisit() throws Exception {
		File cache = RuntimeEnvironment.getApplication().getFileStreamPath("ringclass.dat");
		try (FileOutputStream out = new FileOutputStream(cache)) {
			out.write("[{\"id\":\"3\",\"name\":\"上次的分类\",\"num\":\"7\"}]".getBytes("UTF-8"));
		}
		RingListAdapter adapter = openRingTab();
		assertEquals(1, tabs().getChildCount());
		assertEquals("上次的分类", ((TextView) tabs().getChildAt(0)).getText().toString());

		waitFor(() -> adapter.getCount() == 7 && classesIn(cache) == 3);
		assertEquals("老板来电话了", adapter.getItem(0).name);
		assertEquals(1, tabs().getChildCount());
	}

	@Test
	public void aLateReplyForAClassNoLongerSelectedIsDropped() {
		RingListAdapter adapter = openRingTab();
		waitFor(() -> adapter.getCount() == 20);
		tabs().getChildAt(2).performClick();
		tabs().getChildAt(1).performClick();
		waitFor(() -> adapter.getCount() >= 8);
		waitFor(() -> true);
		assertEquals(8, adapter.getCount());
		for (int i = 0; i < 8; i++) {
			assertEquals(11 + i, adapter.getItem(i).id);
		}
	}

	/**
	 * Counts the entries of the cache's JSON array. It rethrows as an unchecked exception so that
	 * it can be called inside a waitFor lambda.
	 */
	private static int classesIn(File cache) {
		try {
			return new JSONArray(new String(Files.readAllBytes(cache.toPath()), "UTF-8")).length();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
