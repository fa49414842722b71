/*
 * Plain data holder for one comment on a wallpaper: the wallpaper and author ids, the author's
 * names and photo, the content, like and reply counts, and the post time.
 */
package com.telvavo.sunshinewallpaper.models;

public class WallpaperComment {
	public int id;
	public int wallpaper_id;
	public int user_id;
	public String username;
	public String nickname;
	public String photo;
	public String content;
	public int good_num;
	public int reply_num;
	public boolean good;	// 本机已赞过
	public String post_time;
}
