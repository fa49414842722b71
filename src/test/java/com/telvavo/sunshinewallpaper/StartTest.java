/*
 * Checks what application start leaves in place, under a plain RobolectricTestRunner without the
 * shared test base. That covers the application singleton, the four storage folders, the image
 * loader, the version name, and a database whose tables can be read and written.
 */
package com.telvavo.sunshinewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;
import com.telvavo.sunshinewallpaper.models.db.DBConfig;
import com.telvavo.sunshinewallpaper.utils.Paths;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void applicationStartSetsUpFoldersDatabaseImageLoaderAndVersion() {
		SSWallpaperApplication app = (SSWallpaperApplication) RuntimeEnvironment.getApplication();
		assertSame(app, SSWallpaperApplication.getInstance());
		for (String path : new String[] { Paths.getCachePath(), Paths.getWallPaperPath(), Paths.getRingsPath(), Paths.getDataPath() }) {
			// Each path is passed as the failure message, so a failing check names the missing
			// folder.
			assertTrue(path, new File(path).isDirectory());
		}
		assertTrue(ImageLoader.getInstance().isInited());
		assertEquals("1.0", app.getVersionName());

		// the tables exist: a config round-trips, saved wallpapers start empty, no auto-login without a saved user
		assertNull(app.getDatabase().getConfig("autologin"));
		DBConfig config = new DBConfig();
		config.name = "autologin";
		config.value = "1";
		app.getDatabase().addConfig(config);
		assertEquals("1", app.getDatabase().getConfig("autologin").value);
		assertEquals(0, app.getDatabase().getWallpaperList(0, 20).size());
		assertTrue(app.getDatabase().getAllSearchKeyword().isEmpty());
		assertTrue(app.getDatabase().getRingsList(0, 20).isEmpty());
	}
}
