/*
 * Sets up the host for every app test before it runs, then gives the tests helpers to drive it.
 * startHost starts a stub content server on the port of API._root, registers the audio provider
 * and creates the download service, then waits until the app reports being online. The server is
 * shared by every test and is started only when none is running. Tests step through the app with
 * follow(), which opens the activity a tap started, and waitFor(), which pumps the main looper
 * until a condition holds. post() sends a form to the server directly.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.telvavo.stubs.media.MediaStoreAudioProvider;
import com.telvavo.stubs.server.ContentServer;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.core.SSWallpaperService;
import com.telvavo.sunshinewallpaper.utils.API;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the app's tests: the stub content server on the port of API's root,
 * the download service created as Android would, and the online state settled.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Static, so one server serves every test; a test that stops it also sets it to null, so the
	 * next startHost starts a fresh one on the same port.
	 */
	protected static ContentServer server;
	/** The intent of the activity follow() opened last. */
	protected Intent started;

	@Before
	public void startHost() throws Exception {
		if (server == null) {
			// The port comes from API._root, so the app's own requests reach this server.
			server = ContentServer.start(new URL(API._root).getPort());
		}
		MediaStoreAudioProvider.register();
		Robolectric.buildService(SSWallpaperService.class).create();
		// Tests begin only once getOnlineState() returns true; if that takes longer than waitFor's
		// limit, setup fails.
		waitFor(() -> SSWallpaperApplication.getInstance().getOnlineState());
	}

	/** The activity the last tap started, resolved through the manifest as Android would, then created. */
	protected <T extends Activity> T follow(Class<T> expected) {
		// Taking the intent consumes it, so the next follow() sees a later start.
		started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Resolving through the package manager checks that the manifest routes this intent to the
		// expected activity, not just that a class name matches.
		assertEquals(expected.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0).activityInfo.name);
		// setup() takes the activity through create, start and resume, so its views are ready to
		// query.
		return Robolectric.buildActivity(expected, new Intent(started)).setup().get();
	}

	/** Runs the main looper until the condition holds, as replies and downloads arrive. */
	protected static void waitFor(BooleanSupplier condition) {
		// A 15000 ms limit turns a condition that never holds into a failure rather than a hung
		// test.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// idle() runs what has been posted to the main looper; the sleep gives network and
			// download threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle so tasks posted as the condition became true also run; that is why
		// waitFor(() -> true) simply drains the looper once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Asks the server directly, for what a test sets up or checks on its side. */
	protected static JSONObject post(String path, String form) throws Exception {
		// Calling setDoOutput(true) and then writing the body makes HttpURLConnection send a POST
		// to API._root + "android_app_v1/" + path.
		HttpURLConnection c = (HttpURLConnection) new URL(API._root + "android_app_v1/" + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		// The reply is read in full as UTF-8; a body that is not a JSON object throws.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}
}
