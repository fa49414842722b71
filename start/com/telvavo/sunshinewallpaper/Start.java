/*
 * Drives the app end to end in one JUnit test under Robolectric, with native graphics so that
 * drawing yields real pixels. The content server listens on the port taken from API._root, so the
 * app's requests reach it. A finally block stops the server whether or not a step fails. Before
 * reading rows, the test waits on the application's online state and then on the home list's
 * adapter. The screenshot comes last, after one more idle of the main looper.
 */
package com.telvavo.sunshinewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvavo.stubs.media.MediaStoreAudioProvider;
import com.telvavo.stubs.server.ContentServer;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.core.SSWallpaperService;
import com.telvavo.sunshinewallpaper.utils.API;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the app in Robolectric, its host here, the way Android would. It does the
 * host's part and no more: starts the stub content server, lets Robolectric create the Application,
 * creates SSWallpaperService (Robolectric does not create services on startService), registers the
 * MediaStore audio stand-in (the device's provider), launches the
 * manifest's launcher activity, lets the replies arrive, then prints what the home tab shows and
 * writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		// When API._root carries no explicit port, getPort() gives -1, and the InetSocketAddress
		// built inside start then throws IllegalArgumentException.
		ContentServer server = ContentServer.start(new URL(API._root).getPort());
		try {
			// create() runs only onCreate on this instance; the service is neither started nor
			// bound.
			Robolectric.buildService(SSWallpaperService.class).create();
			MediaStoreAudioProvider.register();
			AppTestBase.waitFor(() -> SSWallpaperApplication.getInstance().getOnlineState());

			// getLaunchIntentForPackage gives null when no activity declares MAIN/LAUNCHER, and
			// launch.getComponent() below would then throw NullPointerException.
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() runs create, start, postCreate, resume and visible, so the views exist and
			// are attached to a window.
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

			ListView list = (ListView) activity.findViewById(R.id.new_listview);
			AppTestBase.waitFor(() -> list.getAdapter() != null);
			ListAdapter adapter = list.getAdapter();
			System.out.println(activity.getString(R.string.app_name) + " — " + activity.getString(R.string.home_tag_main));
			for (int i = 0; i < adapter.getCount(); i++) {
				// A null convertView means no row is reused, and these rows are never added to the
				// list.
				View row = adapter.getView(i, null, list);
				// Each row must hold a TextView date_text and a GridView thumbs_grid with an
				// adapter; otherwise a cast or null error ends the test.
				System.out.println(((TextView) row.findViewById(R.id.date_text)).getText() + ": "
						+ ((GridView) row.findViewById(R.id.thumbs_grid)).getAdapter().getCount() + " thumbs");
			}

			// Work posted from other threads during this second reaches the main looper, and
			// idle() runs it before drawing.
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
			View screen = activity.getWindow().getDecorView();
			int width = activity.getResources().getDisplayMetrics().widthPixels;
			int height = activity.getResources().getDisplayMetrics().heightPixels;
			// The decor view is measured and laid out by hand at the display size, so draw() fills
			// exactly width by height pixels.
			screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			screen.layout(0, 0, width, height);
			Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			// The path is relative to the working directory, and the target folder must exist, or
			// FileOutputStream throws FileNotFoundException.
			File png = new File("target/start.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				// PNG is lossless, so the quality argument of 100 has no effect.
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + png.getAbsolutePath());
		} finally {
			// Runs even when a wait or cast above throws, so the port is freed for the next run.
			server.stop();
		}
	}
}
