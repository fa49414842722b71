/*
 * Plain data holder for one wallpaper: name, image and thumbnail paths, file size, dimensions and
 * tags.
 */
package com.telvavo.sunshinewallpaper.models;

public class WallPaper {
	public int id;
	public String name;
	public String path,thumb;
	public int filesize,width,height;
	public String tags;
}
