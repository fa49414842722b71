/*
 * Carries one download request: a name, an id, an attached object and a URL list that the
 * constructor starts empty so callers can add to it at once.
 */
package com.telvavo.sunshinewallpaper.models;

import java.util.ArrayList;

public class DownloadInfo {
	public String name;
	public ArrayList<String> urls;
	public int id;
	public Object object;

	public DownloadInfo() {
		urls = new ArrayList<String>();
	}

}
