/*
 * Turns an image into a bitmap cut to exactly the wallpaper manager's desired minimum size and
 * installs it as the system wallpaper. The constructor reads the screen size from the application,
 * and the desired size from WallpaperManager, once. setDrawable scales a drawable so that it
 * covers that size and crops a window chosen from xpos and ypos. setScaleFilePath decodes a file,
 * scales it the same way and crops the centre, while setFilePath installs the decoded file
 * unchanged. Every path ends in setBitmap, which recycles the bitmap it is given, so callers must
 * not use that bitmap afterwards.
 */
package com.telvavo.sunshinewallpaper.utils;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;

import java.io.IOException;

public class WallPaperBitmap {

	private WallpaperManager mManager;
	private SSWallpaperApplication mApp;
	/**
	 * mScreenWidth shifts the horizontal crop in drawableToBitmap.
	 */
	private int mScreenWidth = 0, mScreenHeight = 0;
	/**
	 * Target size that every cropped wallpaper is cut to, read once in the constructor.
	 */
	private int mWallpaperMinWidth = 0, mWallpaperMinHeight = 0;
	private float mScale = 1.0F;

	public WallPaperBitmap() {
		mApp = SSWallpaperApplication.getInstance();
		mScreenWidth = mApp.getWidth();
		mScreenHeight = mApp.getHeight();
		mManager = WallpaperManager.getInstance(mApp.getApplicationContext());
		mWallpaperMinWidth = mManager.getDesiredMinimumWidth(); 
		mWallpaperMinHeight = mManager.getDesiredMinimumHeight();
	}

	/**
	 * Returns true only when WallpaperManager accepts the bitmap; the finally block recycles the
	 * bitmap on success and on failure alike, so the bitmap belongs to this method once it is
	 * passed in.
	 */
	public boolean setBitmap(Bitmap bitmap) {
		if (mManager == null) {
			Log.i("mytest", "mManager");
		}

		if (bitmap == null) {
			Log.i("mytest", "bmp");
			return false;
		}

		try {
			mManager.setBitmap(bitmap);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			bitmap.recycle();
		}
	}

	/***
	 * 将图片设置为壁纸
	 * 
	 * @param drawable
	 * @param xpos
	 * @param ypos
	 */
	public boolean setDrawable(Drawable drawable,int xpos,int ypos) {
		// A null drawable gives a null bitmap here, which setBitmap turns into false.
		Bitmap bitmap = drawableToBitmap(drawable,xpos,ypos);
		return setBitmap(bitmap);
	}
	
	public void setFilePath(String localfile) {
		// The image is installed at full size without scaling and the result of setBitmap is
		// dropped; a missing or undecodable file decodes to null, so nothing is installed.
		Bitmap bitmap = BitmapFactory.decodeFile(localfile);
		setBitmap(bitmap);
	}
	
	public boolean setScaleFilePath(String localfile) {
		Bitmap bitmap = BitmapFactory.decodeFile(localfile);
		if (bitmap == null) {
			return false;
		}
		int bmpwidth = bitmap.getWidth();
		int bmpheight = bitmap.getHeight();
		// The smaller of the two ratios makes the scaled image cover the target in both
		// directions: a 2000x1500 image with a 1080x1920 target gives min(1.85, 0.78125) =
		// 0.78125, so it scales to 2560x1920.
		float fscale = Math.min(bmpwidth*1.0F / mWallpaperMinWidth, bmpheight*1.0F/mWallpaperMinHeight);
		int newwidth = (int)Math.ceil(bmpwidth / fscale);
		int newheight = (int)Math.ceil(bmpheight / fscale);
		Bitmap newbitmap = null;
		try {
			newbitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false);
			if (newbitmap.isRecycled()) {
				Log.i("mytest", "12121212121212121212121212");
			}
		} catch (OutOfMemoryError e) {
			Log.i("mytest", "out of memory 333");
			e.printStackTrace();
			return false;
		}
		// Centre crop; in that example offsetleft = ceil((2560-1080)/2) = 740 and offsettop = 0.
		int offsetleft = (int)Math.ceil((newwidth - mWallpaperMinWidth) / 2.0F);
		int offsettop = (int)Math.ceil((newheight - mWallpaperMinHeight) / 2.0F);
		Bitmap lastbmp = null;
		try {
			lastbmp = Bitmap.createBitmap(newbitmap, offsetleft, offsettop, mWallpaperMinWidth, mWallpaperMinHeight);
			newbitmap.recycle();
		} catch (OutOfMemoryError e) {
			Log.i("mytest", "out of memory 444");
			e.printStackTrace();
			return false;
		}
		return setBitmap(lastbmp);
	}

	/***
	 * Drawable转Bitmap
	 * 
	 * @param drawable
	 * @return
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		// Renders the drawable at its intrinsic size, so the drawable must report a positive width
		// and height; drawables without one report -1, which createBitmap rejects. Translucent or
		// transparent drawables get ARGB_8888, opaque ones the smaller 16-bit RGB_565.
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(width,
				height,
				drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
	
	/***
	 * 生成壁纸Bitmap
	 * 
	 * @param drawable
	 * @param xpos
	 * @param ypos
	 * @return
	 */
	private Bitmap drawableToBitmap(Drawable drawable, int xpos, int ypos) {
		if (drawable == null) {
			return null;
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		Bitmap bitmap = drawableToBitmap(drawable);
		// Same cover scale as setScaleFilePath, computed from the drawable's intrinsic size.
		float fscale = Math.min(width*1.0F / mWallpaperMinWidth, height*1.0F/mWallpaperMinHeight);
		int newwidth = (int)Math.ceil(width / fscale);
		int newheight = (int)Math.ceil(height / fscale);
		Bitmap newbitmap = null;
		try {
			newbitmap = Bitmap.createScaledBitmap(bitmap, newwidth, newheight, false);
			// The full-size bitmap is recycled only once the scaled copy exists.
			bitmap.recycle();
		} catch (OutOfMemoryError e) {
			Log.i("mytest", "out of memory 111");
			e.printStackTrace();
			return null;
		}
		// xpos is taken by absolute value, reduced by half the screen width and clamped at 0; xpos
		// = -900 on a 1080-wide screen gives 900 - 540 = 360. ypos is used by its absolute value
		// only.
		int xoffset = Math.abs(xpos) - (mScreenWidth / 2);
		if (xoffset < 0) {
			xoffset = 0;
		}
		int yoffset = Math.abs(ypos);
		// Offsets are pulled back so the window fits inside the scaled bitmap; with a 2560-wide
		// image and a 1080 target, 360 fits as is, while 1600 would become 2560 - 1080 = 1480.
		if (xoffset+mWallpaperMinWidth > newwidth) {
			xoffset = newwidth - mWallpaperMinWidth;
		}
		if (yoffset+mWallpaperMinHeight > newheight) {
			yoffset = newheight - mWallpaperMinHeight;
		}
		Bitmap bmp = null;
		try {
			// A failed crop leaves bmp null, which setBitmap reports as false.
			bmp = Bitmap.createBitmap(newbitmap, xoffset, yoffset, mWallpaperMinWidth, mWallpaperMinHeight);
			newbitmap.recycle();
		} catch (OutOfMemoryError e) {
			Log.i("mytest", "out of memory 22");
			e.printStackTrace();
		}
		return bmp;
	}
}
