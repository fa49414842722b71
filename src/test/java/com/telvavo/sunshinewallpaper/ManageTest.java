/*
 * Tests the manage screen and the settings screens. The first test saves one wallpaper and two
 * rings through the download service, then waits until the database and the files agree. It then
 * works through ManageActivity: opening and deleting the wallpaper, and keeping the page buttons
 * and the pager in step. It plays rings through ShadowMediaPlayer and sets them as alarm, message
 * and phone sounds. It checks that a player still preparing is released, that a missing file does
 * not play, and that deleting a ring removes its row and its file. The second test clears the
 * image caches, restores the system wallpaper and opens the about screen.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.stubs.device.ShadowDeviceWallpaper;
import com.telvavo.sunshinewallpaper.core.SSDatabase;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.DownloadInfo;
import com.telvavo.sunshinewallpaper.models.db.DBRing;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class ManageTest extends AppTestBase {
	/**
	 * Checked against what the download service saved and what the manage screen removed.
	 */
	private final SSDatabase db = SSWallpaperApplication.getInstance().getDatabase();

	/**
	 * A download of one URL; object carries the database row the test then expects to find once
	 * the file arrives.
	 */
	private static DownloadInfo download(String name, int id, String url, Object row) {
		DownloadInfo info = new DownloadInfo();
		info.name = name;
		info.id = id;
		info.urls.add(url);
		info.object = row;
		return info;
	}

	@Test
	public void manageListsSavedWallpapersAndRingsOpensPlaysSetsAndDeletes() {
		// a wallpaper and a ring saved through the download service, as the pager and the ring tab do
		String base = "http://127.0.0.1:" + server.getPort() + "/";
		DBWallpaper wallpaper = new DBWallpaper();
		wallpaper.rid = 1;
		wallpaper.name = "w";
		wallpaper.thumb = base + "img/wt/1.png";
		wallpaper.path = base + "img/w/1.png";
		DBRing ring = new DBRing();
		ring.rid = 11;
		ring.name = "梁祝小提琴";
		ring.singer = "民乐团";
		ring.url = ring.rurl = base + "audio/11.mp3";
		DBRing other = new DBRing();
		other.rid = 12;
		other.name = "茉莉花";
		other.singer = "民乐团";
		other.url = other.rurl = base + "audio/12.mp3";
		SSWallpaperApplication.getInstance().getDownloadService().downloadWallpaper(new Handler(), download("wallpaper", 1, wallpaper.path, wallpaper));
		SSWallpaperApplication.getInstance().getDownloadService().downloadRing(new Handler(), download("ring", 11, ring.url, ring));
		SSWallpaperApplication.getInstance().getDownloadService().downloadRing(new Handler(), download("ring", 12, other.url, other));
		// Both lists are read from offset 0, up to 20 rows; the wait ends once the wallpaper and
		// both rings are saved.
		waitFor(() -> db.getWallpaperList(0, 20).size() == 1 && db.getRingsList(0, 20).size() == 2);
		String wallpaperFile = db.getWallpaperList(0, 20).get(0).path_localfile;
		// The first ring in the database's order, the one the list shows in row 0.
		String ringFile = db.getRingsList(0, 20).get(0).localfile;
		assertTrue(new File(wallpaperFile).exists() && new File(ringFile).exists());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_manage).performClick();
		ManageActivity manage = follow(ManageActivity.class);
		GridView grid = (GridView) manage.findViewById(R.id.griview_wallpaper);
		// One saved wallpaper gives one grid cell.
		waitFor(() -> grid.getChildCount() == 1);
		assertTrue(manage.findViewById(R.id.btn_wallpaper).isSelected());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent image = shadowOf(manage).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		// The image screen is opened on the local file, not on the server URL.
		assertEquals("file://" + wallpaperFile, image.getStringExtra("url"));

		// The long click is sent to the listener directly, and the confirm button of the dialog it
		// opens deletes the wallpaper.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ensure).performClick();
		waitFor(() -> grid.getChildCount() == 0);
		assertTrue(db.getWallpaperList(0, 20).isEmpty());
		// Deleting removes both the database row and the file.
		assertFalse(new File(wallpaperFile).exists());

		// the ring page: by its button, and back and forth by swiping
		manage.findViewById(R.id.btn_ring).performClick();
		ListView list = (ListView) manage.findViewById(R.id.swipe_listview);
		waitFor(() -> list.getChildCount() == 2);
		assertTrue(manage.findViewById(R.id.btn_ring).isSelected());
		ViewPager pager = (ViewPager) manage.findViewById(R.id.vPager);
		// Swiping the pager moves the selection between the two page buttons, just as the buttons
		// move the pager.
		pager.setCurrentItem(0);
		assertTrue(manage.findViewById(R.id.btn_wallpaper).isSelected());
		pager.setCurrentItem(1);
		assertTrue(manage.findViewById(R.id.btn_ring).isSelected());
		// Drains the main looper so the page change settles before playback starts.
		waitFor(() -> true);

		// MediaInfo(5000, 0) gives a 5000 ms ring with no preparation delay, so it starts as soon
		// as it is prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ringFile), new MediaInfo(5000, 0));
		ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		// player[0] always holds the shadow of the most recently created player.
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
		View row = list.getChildAt(0);
		row.findViewById(R.id.front).performClick();
		waitFor(() -> player[0] != null && player[0].getState() == ShadowMediaPlayer.State.STARTED);
		// The player in row 0 reads the first ring's local file.
		assertEquals(DataSource.toDataSource(ringFile), player[0].getDataSource());
		// row 0 stays marked playing when the list redraws it
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		waitFor(() -> list.getChildAt(0) != null);
		row = list.getChildAt(0);
		// After the redraw, row 0 still shows the playing state and its back view stays visible.
		assertTrue(row.findViewById(R.id.iv_playstate).isSelected());
		assertEquals(View.VISIBLE, row.findViewById(R.id.back).getVisibility());

		row.findViewById(R.id.iv_alarm).performClick();
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(manage, RingtoneManager.TYPE_ALARM);
		// The default alarm URI must resolve to a row marked IS_ALARM whose DATA is the first
		// ring's file.
		try (Cursor c = manage.getContentResolver().query(alarm, new String[] { MediaStore.MediaColumns.DATA }, MediaStore.Audio.Media.IS_ALARM + "=1", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(ringFile, c.getString(0));
		}
		// another ring as the phone ring leaves the message sound as it was
		row.findViewById(R.id.iv_message).performClick();
		// Read after row 0 becomes the message sound, so it can be compared after the phone ring
		// changes.
		Uri message = RingtoneManager.getActualDefaultRingtoneUri(manage, RingtoneManager.TYPE_NOTIFICATION);
		list.getChildAt(1).findViewById(R.id.iv_phone).performClick();
		assertEquals(message, RingtoneManager.getActualDefaultRingtoneUri(manage, RingtoneManager.TYPE_NOTIFICATION));
		// The phone ring now differs from the message sound, which stayed as it was.
		assertFalse(message.equals(RingtoneManager.getActualDefaultRingtoneUri(manage, RingtoneManager.TYPE_RINGTONE)));

		// a ring still preparing is released when another row is tapped
		String otherFile = db.getRingsList(0, 20).get(1).localfile;
		// A 600000 ms preparation delay keeps the second ring in PREPARING long enough to tap
		// another row.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(otherFile), new MediaInfo(5000, 600000));
		list.getChildAt(1).findViewById(R.id.front).performClick();
		// Kept before the next tap, because creating a new player replaces player[0].
		ShadowMediaPlayer preparing = player[0];
		assertEquals(ShadowMediaPlayer.State.PREPARING, preparing.getState());
		list.getChildAt(0).findViewById(R.id.front).performClick();
		waitFor(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED);
		// The player that was still preparing has been released.
		assertEquals(ShadowMediaPlayer.State.END, preparing.getState());
		// a ring whose file is gone does not play
		new File(otherFile).delete();
		// setDataSource now throws for this path, as it would for a missing file.
		ShadowMediaPlayer.addException(DataSource.toDataSource(otherFile), new IOException("gone"));
		list.getChildAt(1).findViewById(R.id.front).performClick();
		// The player stays IDLE, so nothing starts.
		assertEquals(ShadowMediaPlayer.State.IDLE, player[0].getState());
		row = list.getChildAt(0);
		row.findViewById(R.id.front).performClick();
		waitFor(() -> player[0].getState() == ShadowMediaPlayer.State.STARTED);

		// The ring being played is deleted from its row.
		row.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> list.getChildCount() == 1);
		// One ring remains in the database and its file is gone.
		assertEquals(1, db.getRingsList(0, 20).size());
		assertFalse(new File(ringFile).exists());
		// the ring that moved into the deleted row's place shows closed
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.back).getVisibility());
	}

	@Test
	public void settingsClearCacheRestoreWallpaperAndAbout() throws Exception {
		ManageActivity manage = Robolectric.buildActivity(ManageActivity.class).setup().get();
		manage.findViewById(R.id.nav_setting).performClick();
		SettingActivity setting = follow(SettingActivity.class);

		// A file put in the image loader's disk cache and a bitmap put in its memory cache are
		// both expected gone after clear_cache.
		File cached = new File(ImageLoader.getInstance().getDiskCache().getDirectory(), "thumb");
		assertTrue(cached.createNewFile());
		ImageLoader.getInstance().getMemoryCache().put("http://127.0.0.1/t.png_4x4", Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565));
		setting.findViewById(R.id.clear_cache).performClick();
		assertFalse(cached.exists());
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());

		ShadowDeviceWallpaper.wallpaper = Bitmap.createBitmap(4, 4, Bitmap.Config.RGB_565);
		// Restoring the system wallpaper sets ShadowDeviceWallpaper.wallpaper back to null and
		// shows recovery_system_success.
		setting.findViewById(R.id.recovery_system).performClick();
		assertNull(ShadowDeviceWallpaper.wallpaper);
		assertEquals(setting.getString(R.string.recovery_system_success), ShadowToast.getTextOfLatestToast());

		setting.findViewById(R.id.about_us).performClick();
		AboutActivity about = follow(AboutActivity.class);
		// The about screen shows the app name and the version line.
		assertEquals(setting.getString(R.string.app_name), ((TextView) about.findViewById(R.id.textView1)).getText().toString());
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.textView2)).getText().toString());
	}
}
