/*
 * Plain data holder for one ring: singer, name, remote and local URLs, duration and size.
 */
package com.telvavo.sunshinewallpaper.models;

public class RingData {
	public int id;
	public String singer;
	public String name;
	public String remoteurl;
	public String localurl;
	public int duration;
	public int size;
}
