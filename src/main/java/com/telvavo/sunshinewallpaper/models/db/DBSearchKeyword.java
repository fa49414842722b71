/*
 * Row of the search_history table: the keyword, which is that table's primary key, and its last
 * search time.
 */
package com.telvavo.sunshinewallpaper.models.db;

public class DBSearchKeyword {
	public String keyword;
	public int last_search_time;
}
