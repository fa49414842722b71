/*
 * Plain data holder for a user's account and profile fields.
 */
package com.telvavo.sunshinewallpaper.models;

public class UserInfo {
	public int id;
	public String username;
	public String nickname;
	public String photo;
	public String email;
	public String phone;
}
