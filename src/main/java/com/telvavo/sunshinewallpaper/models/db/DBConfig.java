/*
 * Row of the configs table: an id and a name and value pair, both strings.
 */
package com.telvavo.sunshinewallpaper.models.db;

public class DBConfig {
	public int id;
	public String name;
	public String value;
}
