/*
 * Row of the rings table, one field per column, with id as the local key and rid kept as a
 * separate value.
 */
package com.telvavo.sunshinewallpaper.models.db;

public class DBRing {
	public int id;
	public int rid;
	public String name;
	public String singer;
	public String url;
	public String rurl;
	public String localfile;
	public int size;
	public int duration;
}
