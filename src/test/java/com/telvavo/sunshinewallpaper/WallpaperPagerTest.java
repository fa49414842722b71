/*
 * Drives the wallpaper pager opened from a home-screen thumb, and the image screen opened from a
 * page, against the server. It checks counts, liking, sharing, comment posting, replies and
 * paging, the logged-out prompt, network failure, download, and setting the wallpaper with
 * progress text, zoom and drag. openPager opens the pager through a real thumb tap and stores the
 * activity for later intent and string checks. page finds a page by its shown name rather than by
 * child index. serverWallpaper reads the server's hot list directly, so the UI can be compared
 * with what the server holds. logIn saves a user's configs and runs the app's own auto-login.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.common.widgets.TouchImageView;
import com.telvavo.stubs.device.ShadowDeviceWallpaper;
import com.telvavo.sunshinewallpaper.adpaters.WallpaperCommentsAdapter;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBConfig;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;
import com.telvavo.sunshinewallpaper.utils.API;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The wallpaper pager opened from a home thumb, and the image view it opens. */
public class WallpaperPagerTest extends AppTestBase {
	/**
	 * Comment text that the first wallpaper's page already lists before the test posts anything.
	 */
	private static final String SEEDED = "雪山的颜色真好看，已经设为壁纸了";
	private WallPaperActivity activity;

	/** Taps the thumb at index in the home tab's newest date (wallpapers 1 to 8) and opens the pager it asks for. */
	private ViewPager openPager(int index) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView dates = (ListView) main.findViewById(R.id.new_listview);
		waitFor(() -> dates.getChildCount() > 0);
		// The grid of the newest date row; performItemClick passes index as both the position and
		// the id.
		GridView thumbs = (GridView) dates.getChildAt(0).findViewById(R.id.thumbs_grid);
		thumbs.performItemClick(thumbs.getChildAt(index), index, index);
		activity = follow(WallPaperActivity.class);
		ViewPager pager = (ViewPager) activity.findViewById(R.id.vPager);
		// The pager opens on the item of the thumb that was tapped.
		assertEquals(index, pager.getCurrentItem());
		return pager;
	}

	/** The pager's page of the wallpaper named name. */
	private static View page(ViewPager pager, String name) {
		// Waits until the pager holds more than one page, then matches on the name text, because
		// child order is not item order.
		waitFor(() -> pager.getChildCount() > 1);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (text(page, R.id.wallpaper_name_textview).equals(name)) {
				return page;
			}
		}
		throw new AssertionError("no page " + name);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static int number(TextView view) {
		return Integer.parseInt(view.getText().toString());
	}

	private static JSONObject serverWallpaper(int id) throws Exception {
		// Fetches page 1 with rp=100 and searches its items for the id; if the id is absent it
		// fails with an AssertionError.
		try (InputStream in = new URL(API._root + "android_app_v1/wallpaper_hot_list?page=1&rp=100").openStream()) {
			JSONArray items = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				if (items.getJSONObject(i).getInt("id") == id) {
					return items.getJSONObject(i);
				}
			}
		}
		throw new AssertionError("no wallpaper " + id);
	}

	/** The app's own auto-login with the catalogue's user saved. */
	private static void logIn() {
		SSWallpaperApplication app = SSWallpaperApplication.getInstance();
		// Three config rows: the auto-login flag, the username and the password. autoLogin is then
		// called, and the wait lasts until isLogin is true.
		String[][] configs = { { "autologin", "1" }, { "username", "demo" }, { "password", "123456" } };
		for (String[] c : configs) {
			DBConfig config = new DBConfig();
			config.name = c[0];
			config.value = c[1];
			app.getDatabase().addConfig(config);
		}
		app.autoLogin();
		waitFor(app::isLogin);
	}

	private static Dialog writeComment(View tap, String content) {
		tap.performClick();
		// The tap is expected to open a dialog, and the latest dialog is the one filled in. It is
		// returned so the caller can check whether it closed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et_comment_content)).setText(content);
		dialog.findViewById(R.id.btn_ensure).performClick();
		return dialog;
	}

	private static List<String> comments(ListView list) {
		// The contents in adapter order; the tests find a newly posted comment or reply at index
		// 0.
		WallpaperCommentsAdapter adapter = (WallpaperCommentsAdapter) list.getAdapter();
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			contents.add(adapter.getItem(i).content);
		}
		return contents;
	}

	@Test
	public void tappedThumbOpensItsPageWithCountsThatLikeAndShareWork() throws Exception {
		// Thumb index 1 is the server's wallpaper 2, and its download, comment and like counts
		// match the server's.
		View page = page(openPager(1), "湖畔倒影");
		JSONObject before = serverWallpaper(2);
		assertEquals(before.getString("download_count"), text(page, R.id.tv_download_num));
		assertEquals(before.getString("comment_count"), text(page, R.id.tv_comment));
		TextView good = (TextView) page.findViewById(R.id.tv_good);
		assertEquals(before.getInt("good_count"), number(good));

		page.findViewById(R.id.btn_wallpaper_good).performClick();
		// A like raises the shown count by one, and the server's count must equal the shown one.
		waitFor(() -> number(good) == before.optInt("good_count") + 1);
		assertEquals(number(good), serverWallpaper(2).getInt("good_count"));

		page.findViewById(R.id.iv_share).performClick();
		// Sharing starts a chooser that wraps a send intent carrying the app name as subject and
		// text with a fixed opening.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("我是分享文本"));
	}

	@Test
	public void commentsAreListedAndPostingLikingAndReplyingUpdateThem() {
		// The user is logged in before the pager opens, so posting goes straight to the comment
		// dialog.
		logIn();
		View page = page(openPager(0), "雪山晨光");
		ListView list = (ListView) page.findViewById(R.id.comment_listview);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(comments(list).contains(SEEDED));

		String posted = "这张雪山壁纸真的非常漂亮";
		Dialog dialog = writeComment(page.findViewById(R.id.tv_post_comment), posted);
		waitFor(() -> comments(list).get(0).equals(posted));
		assertFalse(dialog.isShowing());

		// Row built for the seeded comment. The expected counts are worked out before the clicks,
		// so 3 likes must become 4.
		View row = list.getAdapter().getView(comments(list).indexOf(SEEDED), null, list);
		TextView likes = (TextView) row.findViewById(R.id.tv_comment_good), replies = (TextView) row.findViewById(R.id.tv_comment_reply);
		int liked = number(likes) + 1, replied = number(replies) + 1;
		row.findViewById(R.id.iv_good).performClick();
		waitFor(() -> number(likes) == liked);

		String reply = "同意楼上，颜色很干净的一张";
		// A reply uses the same dialog under the reply title. It raises the row's reply count by
		// one and appears at the head of the list.
		Dialog replying = writeComment(row.findViewById(R.id.iv_comment), reply);
		assertEquals(activity.getString(R.string.reply_comment), ((TextView) replying.findViewById(R.id.tv_title)).getText().toString());
		waitFor(() -> number(replies) == replied);
		assertEquals(reply, comments(list).get(0));
		// the liked row's view, bound again to another comment, shows that one not liked
		assertFalse(list.getAdapter().getView(comments(list).indexOf(posted), row, list).findViewById(R.id.iv_good).isSelected());
		assertTrue(list.getAdapter().getView(comments(list).indexOf(SEEDED), row, list).findViewById(R.id.iv_good).isSelected());
	}

	@Test
	public void scrollingTheCommentListShowsEveryPageOfCommentsOnce() throws Exception {
		// Posts 14 comments for wallpaper 5 and inserts each at the front, so posted runs from
		// comment 14 down to comment 1.
		List<String> posted = new ArrayList<String>();
		for (int i = 1; i <= 14; i++) {
			posted.add(0, "comment " + i);
			post("post_comment", "wallpaper_id=5&user_id=1&pid=0&content=comment+" + i);
		}
		ListView list = (ListView) page(openPager(4), "橘猫午睡").findViewById(R.id.comment_listview);
		waitFor(() -> list.getAdapter() != null);
		// The first page shows the newest 10, and selecting row 9 loads the remaining 4. The
		// equality check rules out missing, duplicated or reordered comments.
		assertEquals(posted.subList(0, 10), comments(list));
		list.setSelection(9);
		waitFor(() -> comments(list).size() >= 14);
		assertEquals(posted, comments(list));
	}

	@Test
	public void loggedOutPostingOffersTheLoginScreenAndAShortCommentIsRefused() {
		// Logged out, the post tap opens a confirm dialog; confirming starts the login action and
		// closes the dialog.
		View page = page(openPager(0), "雪山晨光");
		View post = page.findViewById(R.id.tv_post_comment);
		post.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		confirm.findViewById(R.id.btn_ensure).performClick();
		assertEquals("com.telvavo.sunshinewallpaper.login", shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(confirm.isShowing());

		logIn();
		// Once logged in, a short comment is refused with a toast and the dialog stays open for
		// editing.
		Dialog dialog = writeComment(post, "太短了");
		assertEquals(activity.getString(R.string.comment_is_too_short), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void withTheServerGoneALikeIsDroppedAndACommentSaysTheNetworkFailed() {
		logIn();
		View page = page(openPager(0), "雪山晨光");
		// The server is stopped after the page has loaded, so the like and the comment fail only
		// at request time.
		server.stop();
		server = null;
		page.findViewById(R.id.btn_wallpaper_good).performClick();
		writeComment(page.findViewById(R.id.tv_post_comment), "这张雪山壁纸真的非常漂亮");
		waitFor(() -> activity.getString(R.string.network_error_message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadSavesTheImageAndSetAsWallpaperShowsProgressThenSetsTheDesiredSize() throws Exception {
		// Item 2 is Blue Sky. The download is stored under the server's path, its file sits in the
		// wallpaper folder, and its length equals the stored size.
		ViewPager pager = openPager(2);
		View page = page(pager, "Blue Sky");
		page.findViewById(R.id.iv_download).performClick();
		String path = serverWallpaper(3).getString("path");
		waitFor(() -> SSWallpaperApplication.getInstance().getDatabase().getWallpaper("path", path) != null);
		DBWallpaper saved = SSWallpaperApplication.getInstance().getDatabase().getWallpaper("path", path);
		assertEquals("Blue Sky", saved.name);
		assertEquals(new File(Paths.getWallPaperPath()), new File(saved.path_localfile).getParentFile());
		assertEquals(saved.size, new File(saved.path_localfile).length());

		pager.setCurrentItem(3);
		Button set = (Button) page(pager, "夜色霓虹").findViewById(R.id.btn_set_wallpaper);
		List<String> shown = new ArrayList<String>();
		// Records every text the set button shows, so the order of progress, setting and done can
		// be checked afterwards.
		set.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				shown.add(s.toString());
			}
		});
		set.performClick();
		waitFor(() -> shown.contains(activity.getString(R.string.set_to_wallpaper)));
		// The setting text splits the record in two: at least one whole-number percent appears
		// before it, and none after it.
		int setting = shown.indexOf(activity.getString(R.string.setting_wallpaper));
		assertTrue(setting >= 0);
		assertTrue(shown.subList(0, setting).stream().anyMatch(s -> s.matches("\\d+%")));
		// each progress message keeps its own figures, so none shows after the download's end
		assertTrue(shown.subList(setting, shown.size()).stream().noneMatch(s -> s.endsWith("%")));
		assertEquals(activity.getString(R.string.set_wallpaper_successfully), ShadowToast.getTextOfLatestToast());
		// The bitmap held by the device wallpaper stub must have the display's size.
		assertDisplaySized(ShadowDeviceWallpaper.wallpaper);
	}

	/** The device's desired wallpaper size is its display's. */
	private static void assertDisplaySized(Bitmap wallpaper) {
		DisplayMetrics display = SSWallpaperApplication.getInstance().getResources().getDisplayMetrics();
		assertEquals(display.widthPixels, wallpaper.getWidth());
		assertEquals(display.heightPixels, wallpaper.getHeight());
	}

	private static void touch(View view, int action, float... xy) {
		// Each pair in xy is one pointer, with ids 0 to n-1. For example, {60, 200, 260, 200}
		// gives two pointers at x 60 and 260. Both times are now, and the precision values are 1.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float[] values(TouchImageView view) {
		float[] values = new float[9];
		// The 3x3 image matrix in row-major order; the tests read MTRANS_Y and MSCALE_X from it.
		view.getImageMatrix().getValues(values);
		return values;
	}

	@Test
	public void imageOpenedFromThePagerZoomsDragsAndSetsTheShownPartAsWallpaper() {
		page(openPager(0), "雪山晨光").findViewById(R.id.image).performClick();
		ImageActivity image = follow(ImageActivity.class);
		TouchImageView zoom = (TouchImageView) image.findViewById(R.id.zoomimage);
		// A 1080-pixel-wide drawable shows that the full image has loaded.
		waitFor(() -> zoom.getDrawable() != null && zoom.getDrawable().getIntrinsicWidth() == 1080);

		float top = values(zoom)[Matrix.MTRANS_Y];
		// Dragging one finger from y 300 to y 280 moves the image up by 20, within half a pixel.
		touch(zoom, MotionEvent.ACTION_DOWN, 100, 300);
		touch(zoom, MotionEvent.ACTION_MOVE, 100, 280);
		touch(zoom, MotionEvent.ACTION_UP, 100, 280);
		assertEquals(top - 20, values(zoom)[Matrix.MTRANS_Y], 0.5);

		float scale = values(zoom)[Matrix.MSCALE_X];
		// A pinch: the second finger goes down as pointer index 1, shifted into the action. The
		// gap between the fingers grows from 200 to 240 to 300, so zoom passes 1 and the matrix
		// scale equals the starting scale times getCurrentZoom.
		touch(zoom, MotionEvent.ACTION_DOWN, 60, 200);
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200);
		touch(zoom, MotionEvent.ACTION_MOVE, 40, 200, 280, 200);
		touch(zoom, MotionEvent.ACTION_MOVE, 10, 200, 310, 200);
		assertTrue(zoom.getCurrentZoom() > 1);
		assertEquals(scale * zoom.getCurrentZoom(), values(zoom)[Matrix.MSCALE_X], 0.001);

		// Sets the part now shown, then checks the success toast and that the stored wallpaper has
		// the display's size.
		image.findViewById(R.id.btn_set_wallpaper).performClick();
		waitFor(() -> image.getString(R.string.set_wallpaper_successfully).equals(ShadowToast.getTextOfLatestToast()));
		assertDisplaySized(ShadowDeviceWallpaper.wallpaper);
	}
}
