/*
 * Wraps the private SQLite file sunshinewallpaper.db, which holds wallpapers, rings, configs and
 * search history. The constructor opens the file, runs the upgrade step for its stored version,
 * raises the version and compacts it. After that the query and write methods can be called in any
 * order. Reads map cursor columns by position, so they depend on each table's column order. Writes
 * go through execSQL, and every number is bound as a string.
 */
package com.telvavo.sunshinewallpaper.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvavo.sunshinewallpaper.models.db.DBConfig;
import com.telvavo.sunshinewallpaper.models.db.DBRing;
import com.telvavo.sunshinewallpaper.models.db.DBSearchKeyword;
import com.telvavo.sunshinewallpaper.models.db.DBWallpaper;
import com.telvavo.sunshinewallpaper.utils.SSDatabaseUpgrade;

import java.util.ArrayList;

public class SSDatabase {

	private final SQLiteDatabase myDatabase;

	public SSDatabase(Context context) {
		myDatabase = context.openOrCreateDatabase("sunshinewallpaper.db", Context.MODE_PRIVATE, null);
		SSDatabaseUpgrade upgrade = new SSDatabaseUpgrade(myDatabase);
		int dbVersion = myDatabase.getVersion();
		// Only version 0 has an upgrade step, e.g. a new file reads 0, runs upgrade_v0 and is then
		// stored as 1; any other version skips the switch.
		switch (dbVersion) {
		case 0:
			upgrade.upgrade_v0();
		}

		// The stored version is raised by one on every construction, whichever branch ran.
		dbVersion = dbVersion + 1;
		myDatabase.setVersion(dbVersion);

		// VACUUM rebuilds the file to reclaim free pages on every open.
		myDatabase.execSQL("VACUUM");
	}

	public ArrayList<DBWallpaper> getWallpaperList(int start, int rp) {
		ArrayList<DBWallpaper> list = new ArrayList<DBWallpaper>();

		// The limit string is SQLite's "offset,count" form, e.g. start 20 and rp 10 give "20,10":
		// the 21st to 30th rows, newest id first.
		Cursor cr = myDatabase.query("wallpapers", null, null, null, null, null, " id DESC ", new StringBuilder().append(start).append(",").append(rp).toString());
		while (cr.moveToNext()) {
			DBWallpaper wallpaper = new DBWallpaper();
			// Columns 0 to 9 are read in the table's order: id, name, rid, thumb, path,
			// path_localfile, thumb_localfile, size, width, height.
			wallpaper.id = cr.getInt(0);
			wallpaper.name = cr.getString(1);
			wallpaper.rid = cr.getInt(2);
			wallpaper.thumb = cr.getString(3);
			wallpaper.path = cr.getString(4);
			wallpaper.path_localfile = cr.getString(5);
			wallpaper.thumb_localfile = cr.getString(6);
			wallpaper.size = cr.getInt(7);
			wallpaper.width = cr.getInt(8);
			wallpaper.height = cr.getInt(9);

			list.add(wallpaper);
		}

		cr.close();
		return list;
	}

	public DBWallpaper getWallpaper(int id) {
		// Returns the first matching row, or null when no row has this id.
		Cursor cr = myDatabase.query("wallpapers", null, "id=?", new String[] { id + "" }, null, null, null);
		DBWallpaper wallpaper = null;
		if (cr.moveToNext()) {
			wallpaper = new DBWallpaper();
			wallpaper.id = cr.getInt(0);
			wallpaper.name = cr.getString(1);
			wallpaper.rid = cr.getInt(2);
			wallpaper.thumb = cr.getString(3);
			wallpaper.path = cr.getString(4);
			wallpaper.path_localfile = cr.getString(5);
			wallpaper.thumb_localfile = cr.getString(6);
			wallpaper.size = cr.getInt(7);
			wallpaper.width = cr.getInt(8);
			wallpaper.height = cr.getInt(9);
		}

		cr.close();
		return wallpaper;
	}

	public DBWallpaper getWallpaper(String field, String fvalue) {
		// The column name is put into the WHERE clause inside brackets, and only the value is
		// bound; the first match is returned, or null.
		Cursor cr = myDatabase.query("wallpapers", null, "[" + field + "]=?", new String[] { fvalue }, null, null, null);
		DBWallpaper wallpaper = null;
		if (cr.moveToNext()) {
			wallpaper = new DBWallpaper();
			wallpaper.id = cr.getInt(0);
			wallpaper.name = cr.getString(1);
			wallpaper.rid = cr.getInt(2);
			wallpaper.thumb = cr.getString(3);
			wallpaper.path = cr.getString(4);
			wallpaper.path_localfile = cr.getString(5);
			wallpaper.thumb_localfile = cr.getString(6);
			wallpaper.size = cr.getInt(7);
			wallpaper.width = cr.getInt(8);
			wallpaper.height = cr.getInt(9);
		}

		cr.close();
		return wallpaper;
	}

	public int addWallpaper(DBWallpaper wp) {
		// id is left out, so SQLite assigns it; the method returns 0 in every case, not the new
		// row's id.
		String sql = "INSERT INTO [wallpapers] "
				+ "([name],[rid],[thumb],[path],[path_localfile],[thumb_localfile],[size],[width],[height]) " + "VALUES (?,?,?,?,?,?,?,?,?)";
		myDatabase.execSQL(sql,
						   new String[] { wp.name, wp.rid + "", wp.thumb, wp.path, wp.path_localfile, wp.thumb_localfile, wp.size + "",
								   		  wp.width + "", wp.height + "" });

		return 0;
	}

	public void updateWallpaper(DBWallpaper wp) {
		// Overwrites all nine data columns of the row with wp.id; if no row has that id, nothing
		// changes.
		String sql = "UPDATE [wallpapers] SET "
				+ "[name]=?, [rid]=?, [thumb]=?, [path]=?, [path_localfile]=?, [thumb_localfile]=?, [size]=?, [width]=?, [height]=? "
				+ "WHERE [id]=? ";
		myDatabase.execSQL(sql, new String[] { wp.name, wp.rid + "", wp.thumb, wp.path, wp.path_localfile, wp.thumb_localfile, wp.size + "",
				wp.width + "", wp.height + "", wp.id + "" });
	}

	public void deleteWallpaper(DBWallpaper wp) {
		deleteWallpaper(wp.id);
	}

	public void deleteWallpaper(int id) {
		String sql = "DELETE FROM [wallpapers] WHERE [id]=? ";
		myDatabase.execSQL(sql, new String[] { id + "" });
	}

	public ArrayList<DBRing> getRingsList(int start, int rp) {
		ArrayList<DBRing> list = new ArrayList<DBRing>();

		// Same paging as getWallpaperList; ring columns are read as id, rid, name, singer, url,
		// rurl, localfile, size, duration.
		Cursor cr = myDatabase.query("rings", null, null, null, null, null, " id DESC ", new StringBuilder().append(start).append(",").append(rp).toString());
		while (cr.moveToNext()) {
			DBRing ring = new DBRing();
			ring.id = cr.getInt(0);
			ring.rid = cr.getInt(1);
			ring.name = cr.getString(2);
			ring.singer = cr.getString(3);
			ring.url = cr.getString(4);
			ring.rurl = cr.getString(5);
			ring.localfile = cr.getString(6);
			ring.size = cr.getInt(7);
			ring.duration = cr.getInt(8);

			list.add(ring);
		}

		cr.close();
		return list;

	}

	public DBRing getRing(int id) {
		Cursor cr = myDatabase.query("rings", null, "[id]=?", new String[] { id + "" }, null, null, null);

		DBRing ring = null;
		if (cr.moveToNext()) {
			ring = new DBRing();
			ring.id = cr.getInt(0);
			ring.rid = cr.getInt(1);
			ring.name = cr.getString(2);
			ring.singer = cr.getString(3);
			ring.url = cr.getString(4);
			ring.rurl = cr.getString(5);
			ring.localfile = cr.getString(6);
			ring.size = cr.getInt(7);
			ring.duration = cr.getInt(8);
		}

		cr.close();
		return ring;
	}

	public DBRing getRing(String field, String fvalue) {
		// Same lookup as getWallpaper(field, fvalue), but on the rings table.
		Cursor cr = myDatabase.query("rings", null, "[" + field + "]=?", new String[] { fvalue }, null, null, null);

		DBRing ring = null;
		if (cr.moveToNext()) {
			ring = new DBRing();
			ring.id = cr.getInt(0);
			ring.rid = cr.getInt(1);
			ring.name = cr.getString(2);
			ring.singer = cr.getString(3);
			ring.url = cr.getString(4);
			ring.rurl = cr.getString(5);
			ring.localfile = cr.getString(6);
			ring.size = cr.getInt(7);
			ring.duration = cr.getInt(8);
		}

		cr.close();
		return ring;
	}

	public int addRing(DBRing ring) {
		// Like addWallpaper, the id is assigned by SQLite and the return value is always 0.
		String sql = "INSERT INTO [rings] ([rid],[name],[singer],[url],[rurl],[localfile],[size],[duration]) VALUES (?,?,?,?,?,?,?,?)";
		myDatabase.execSQL(sql, new String[] { ring.rid + "", ring.name, ring.singer, ring.url, ring.rurl, ring.localfile, ring.size + "",
				ring.duration + "" });

		return 0;
	}

	public void updateRing(DBRing ring) {
		String sql = "UPDATE [rings] " + "SET [rid]=?,[name]=?,[singer]=?,[url]=?,[rurl]=?,[localfile]=?,[size]=?,[duration]=? " + "WHERE [id]=?";
		myDatabase.execSQL(sql, new String[] { ring.rid + "", ring.name, ring.singer, ring.url, ring.rurl, ring.localfile, ring.size + "",
				ring.duration + "", ring.id + "" });
	}

	public void deleteRing(int id) {
		String sql = "DELETE FROM [rings] WHERE [id]=?";
		myDatabase.execSQL(sql, new String[] { id + "" });
	}

	public void deleteRing(DBRing ring) {
		deleteRing(ring.id);
	}

	public void addConfig(DBConfig value) {
		// Works as an upsert by name: it inserts when no row has that name and otherwise
		// overwrites the value.
		DBConfig config = getConfig(value.name);
		if (config == null) {
			String sql = "INSERT INTO [configs] ([name],[value]) VALUES (?,?)";
			myDatabase.execSQL(sql, new String[] { value.name, value.value });
		} else {
			String sql = "UPDATE [configs] SET [value]=? WHERE name=? ";
			myDatabase.execSQL(sql, new String[] { value.value, value.name });
		}
	}

	public DBConfig getConfig(String name) {

		Cursor cr = myDatabase.query("configs", null, "[name]=?", new String[] { name }, null, null, null);

		DBConfig config = null;
		if (cr.moveToNext()) {
			config = new DBConfig();
			config.id = cr.getInt(0);
			config.name = cr.getString(1);
			config.value = cr.getString(2);
		}

		cr.close();
		return config;
	}

	public void delConfig(String name) {
		String sql = "DELETE FROM [configs] WHERE [name]=?";
		myDatabase.execSQL(sql, new String[] { name });
	}

	/**
	 * 更新一条搜索记录
	 */
	public void updateSearchKeyword(DBSearchKeyword key) {
		// REPLACE deletes and re-inserts a row only when the new keyword conflicts with a unique
		// key on the table; with no such conflict it simply inserts.
		String sql = "REPLACE INTO [search_history] " 
					+ "([keyword],[last_search_time]) "
					+ "VALUES (?,?)";
		myDatabase.execSQL(sql, new String[] { key.keyword, key.last_search_time + "" });
	}

	public ArrayList<DBSearchKeyword> getAllSearchKeyword() {

		// All keywords come back with the most recent search first and no row limit;
		// last_search_time is read as an int.
		Cursor cr = myDatabase.query("search_history", null, null, null, null, null, "[last_search_time] DESC", null);

		ArrayList<DBSearchKeyword> array = new ArrayList<DBSearchKeyword>();
		while (cr.moveToNext()) {
			DBSearchKeyword value = new DBSearchKeyword();
			value.keyword = cr.getString(0);
			value.last_search_time = cr.getInt(1);
			array.add(value);
		}

		cr.close();
		return array;
	}
	
	public void deleteSearchHistory() {
		// Deletes every search history row.
		String sql = "DELETE FROM search_history ";
		myDatabase.execSQL(sql);
	}
}
