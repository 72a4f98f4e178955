package com.welrerio.monitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns monitor.db with the five tables of MonitorProvider. Column order matters: the change log
 * is inserted by position, and the hash table is read by column index (0 _id, 1 app_id,
 * 2 hashvalue).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "monitor.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Values are bound as text; INTEGER columns turn them back into numbers, so the
		// "priority DESC" and "app_id DESC" orders are numeric.
		db.execSQL("CREATE TABLE dataChgLog (_id INTEGER PRIMARY KEY, urivalue TEXT,"
				+ " mime TEXT, resourceid TEXT, action INTEGER, priority INTEGER,"
				+ " internal INTEGER, status INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE msgDataChgLog (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " resourceid TEXT, action INTEGER)");
		db.execSQL("CREATE TABLE apphash (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " app_id INTEGER, hashvalue INTEGER, urivalue TEXT)");
		db.execSQL("CREATE TABLE priority (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " category TEXT, urivalue TEXT, mime TEXT, priority INTEGER,"
				+ " updated INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE plugin (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " urivalue TEXT, mime TEXT, indexCols TEXT, monitorCols TEXT,"
				+ " priority INTEGER)");
	}

	/**
	 * Only version 1 exists.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
