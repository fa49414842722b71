/*
 * Plain data holder for a ring category: an id, a name and an int num.
 */
package com.telvavo.sunshinewallpaper.models;

public class RingClass {
	public int id;
	public String name;
	public int num;
}
