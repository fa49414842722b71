/*
 * Stand-in for ShareSDK's framework, which is not to be had here: sharing goes through Android's
 * own share chooser (see OnekeyShare), so there is nothing to set up.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	/**
	 * Empty here, whereas ShareSDK's own initSDK sets up its share platforms.
	 */
	public static void initSDK(Context context) {
	}
}
