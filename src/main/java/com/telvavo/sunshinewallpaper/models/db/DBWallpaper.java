/*
 * Row of the wallpapers table: local id, rid, name, remote path and thumb, their local file
 * copies, size, width and height.
 */
package com.telvavo.sunshinewallpaper.models.db;

public class DBWallpaper {
	public int id;
	public int rid;
	public String name;
	public String path;
	public String thumb;
	public String path_localfile;
	public String thumb_localfile;
	public int size;
	public int width;
	public int height;
}
