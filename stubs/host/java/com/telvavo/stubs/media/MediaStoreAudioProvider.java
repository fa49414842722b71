/*
 * Stand-in for the device's MediaStore audio provider (authority "media"), which Robolectric does not have.
 * It keeps the audio table of each volume (content://media/<volume>/audio/media[/<id>]) in an in-memory SQLite
 * database: insert adds a row and answers its URI, query runs the caller's projection, selection and order, and
 * getType gives a row's MIME type (RingtoneManager asks it before it takes a URI as a default sound).
 * Register it in each test (the host's part): MediaStoreAudioProvider.register();
 */
package com.telvavo.stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreAudioProvider extends ContentProvider {
	private SQLiteDatabase db;

	/** Creates the provider and registers it for MediaStore's authority, "media". */
	public static MediaStoreAudioProvider register() {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		return Robolectric.buildContentProvider(MediaStoreAudioProvider.class).create(info).get();
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, _data TEXT, title TEXT, mime_type TEXT,"
				+ " is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)");
		return true;
	}

	/** [volume, "audio", "media"] or with the row id after them; anything else is not this table. */
	private static List<String> audio(Uri uri) {
		List<String> p = uri.getPathSegments();
		// Only audio/media paths are served, so other MediaStore tables such as images or files
		// throw IllegalArgumentException here, while the device's provider serves them.
		if (p.size() < 3 || p.size() > 4 || !p.get(1).equals("audio") || !p.get(2).equals("media")) {
			throw new IllegalArgumentException("not an audio table: " + uri);
		}
		return p;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> p = audio(uri);
		String where = DatabaseUtils.concatenateWhere("volume=?", selection);
		String[] args = selectionArgs == null ? new String[] { p.get(0) } : DatabaseUtils.appendSelectionArgs(new String[] { p.get(0) }, selectionArgs);
		if (p.size() == 4) {
			where = DatabaseUtils.concatenateWhere(where, "_id=?");
			args = DatabaseUtils.appendSelectionArgs(args, new String[] { p.get(3) });
		}
		return db.query("audio", projection, where, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> p = audio(uri);
		if (p.size() != 3) {
			throw new IllegalArgumentException("insert into a table, not a row: " + uri);
		}
		ContentValues row = new ContentValues(values);
		row.put("volume", p.get(0));
		return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, row));
	}

	@Override
	public String getType(Uri uri) {
		if (audio(uri).size() == 3) {
			return "vnd.android.cursor.dir/audio";
		}
		try (Cursor c = query(uri, new String[] { "mime_type" }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// The device's MediaStore updates and deletes audio rows; here both calls throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException("the app only queries and inserts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only queries and inserts");
	}
}
