package com.telvavo.sunshinewallpaper;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stands in for the device's wallpaper service (Robolectric's own WallpaperManager shadow does not
 * load on SDK 35): it keeps the desired size the device suggests and the bitmap last set.
 */
@Implements(WallpaperManager.class)
public class ShadowDeviceWallpaper {
	static int width, height;
	static Bitmap wallpaper;

	@Implementation
	protected void suggestDesiredDimensions(int w, int h) {
		width = w;
		height = h;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return width;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return height;
	}

	@Implementation
	protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
		wallpaper = bitmap;
		return 1;
	}

	@Resetter
	public static void reset() {
		width = height = 0;
		wallpaper = null;
	}
}
