/*
 * Stands in for the device's wallpaper service (Robolectric's own WallpaperManager shadow does not
 * load on SDK 35): its desired size is the display's until another is suggested, it keeps the bitmap
 * last set, and clear() goes back to the system wallpaper. Registered for every run in robolectric.properties.
 */
package com.telvavo.stubs.device;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaper {
	static int width;
	static int height;
	public static Bitmap wallpaper;

	@Implementation
	protected void suggestDesiredDimensions(int w, int h) {
		width = w;
		height = h;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return width > 0 ? width : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return height > 0 ? height : RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
	}

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = bitmap;
		// Always answers 1, whereas Android's setBitmap returns the new wallpaper's id; the crop
		// hint, backup flag and which are ignored.
		return 1;
	}

	@Implementation
	protected void clear() {
		wallpaper = null;
	}

	@Resetter
	public static void reset() {
		width = height = 0;
		wallpaper = null;
	}
}
