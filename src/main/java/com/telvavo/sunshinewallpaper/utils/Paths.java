/*
 * Builds the app's folder paths under external storage. Every path ends with a slash, so a file
 * name can be appended directly, e.g. getRingsPath() + "a.mp3"; none of these methods creates the
 * folders.
 */
package com.telvavo.sunshinewallpaper.utils;

import android.os.Environment;

public class Paths {
	public static String getRootPath() {
		String ret = Environment.getExternalStorageDirectory().getPath() + "/" + "sunshinewallpaper/";
		return ret;
	}

	public static String getWallPaperPath() {
		String ret = getRootPath() + "wallpaper/";
		return ret;
	}
	
	public static String getCachePath() {
		String ret = getRootPath() + "cache/";
		return ret;
	}
	
	public static String getRingsPath() {
		String ret = getRootPath() + "rings/";
		return ret;
	}
	
	public static String getDataPath() {
		String ret = getRootPath() + "data/";
		return ret;
	}
}
