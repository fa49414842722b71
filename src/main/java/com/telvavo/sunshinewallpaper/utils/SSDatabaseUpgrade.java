/*
 * Creates the app's local SQLite schema on a database handed in by the caller. upgrade_v0 runs
 * four CREATE TABLE statements in order: wallpapers, rings, search_history and configs. Their
 * columns match the DBWallpaper, DBRing, DBSearchKeyword and DBConfig row classes. The statements
 * have no IF NOT EXISTS, so running them on a database that already holds these tables throws
 * SQLException at the first statement.
 */
package com.telvavo.sunshinewallpaper.utils;

import android.database.sqlite.SQLiteDatabase;

public class SSDatabaseUpgrade {

	/**
	 * Neither opened nor closed here; the caller owns its lifecycle.
	 */
	private SQLiteDatabase myDatabase;

	public SSDatabaseUpgrade(SQLiteDatabase database) {
		myDatabase = database;
	}

	/***
	 * 初始化数据表
	 */
	public void upgrade_v0() {
		// Square brackets quote identifiers, which SQLite accepts.
		String cmd = "CREATE TABLE [wallpapers] (";
		cmd += "[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,";
		cmd += "[name] VARCHAR(200)  NULL,";

		cmd += "[rid] INTEGER  NULL,";
		cmd += "[thumb] VARCHAR(200)  NULL,";
		cmd += "[path] VARCHAR(200)  NULL,";
		cmd += "[path_localfile] VARCHAR(200)  NULL,";
		cmd += "[thumb_localfile] VARCHAR(200)  NULL,";
		cmd += "[size] INTEGER  NULL,";
		cmd += "[width] INTEGER(4)  NULL,";
		cmd += "[height] INTEGER(4)  NULL";
		cmd += ")";
		myDatabase.execSQL(cmd);

		cmd = "CREATE TABLE [rings] (";
		cmd += "[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,";
		cmd += "[rid] INTEGER  NULL,";
		cmd += "[name] VARCHAR(200)  NULL,";
		cmd += "[singer] VARCHAR(100)  NULL,";
		cmd += "[url] VARCHAR(200)  NULL,";
		cmd += "[rurl] VARCHAR(200)  NULL,";
		cmd += "[localfile] VARCHAR(200)  NULL,";

		cmd += "[size] INTEGER  NULL,";
		cmd += "[duration] INTEGER(3)  NULL";
		cmd += ")";
		myDatabase.execSQL(cmd);
		
		cmd = "CREATE TABLE [search_history] (";
		// keyword is the primary key and unique, so inserting the same keyword a second time fails
		// unless the caller replaces or updates the row.
		cmd += "[keyword] VARCHAR(100)  UNIQUE NULL PRIMARY KEY,";
		cmd += "[last_search_time] INTEGER(11)  NULL,";
		cmd += "[search_times] INTEGER(6)  NULL";
		cmd += ")";
		myDatabase.execSQL(cmd);
		
		cmd = "CREATE TABLE [configs] (";
		cmd += "[id] INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT,";
		cmd += "[name] VARCHAR(100)  NULL,";
		cmd += "[value] VARCHAR(250)  NULL";
		cmd += ")";
		myDatabase.execSQL(cmd);
	}

}
