/*
 * On each network broadcast, checks connectivity again through NetworkUtil and saves the online
 * flag and the type in the application singleton. Any non-WiFi result, even with no connection, is
 * stored as "MOBILE".
 */
package com.telvavo.sunshinewallpaper.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvavo.common.utils.NetworkUtil;
import com.telvavo.sunshinewallpaper.core.SSWallpaperApplication;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkUtil netUtil = new NetworkUtil();

		// 判断是否在线
		boolean onlineState = netUtil.isConnected(context.getApplicationContext());
		SSWallpaperApplication.getInstance().setOnlineState(onlineState);
			
		// 判断在线类型
		boolean isWifi = netUtil.isWiFiActive(context.getApplicationContext());
		if (isWifi) {
			SSWallpaperApplication.getInstance().setOnlineType("WIFI");
		} else {
			SSWallpaperApplication.getInstance().setOnlineType("MOBILE");
		}
	}
}
