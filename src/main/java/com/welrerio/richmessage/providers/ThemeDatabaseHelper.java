/*
 * Creates the SQLite file theme.db with one table, theme, holding an integer primary key and a
 * name per row. ThemeProvider builds one instance in its onCreate and uses it for every read and
 * write of that table.
 */
package com.welrerio.richmessage.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ThemeDatabaseHelper extends SQLiteOpenHelper {

	private static String TAG = "ThemeDatabaseHelper";

	/**
	 * The primary key
	 */
	public static final String KEY_ID = "_id";

	public static final String NAME = "name";

	public static final String THEME_TABLE = "current_theme";

	public static final String THEME_LIST_TABLE = "theme";

	public static final String DATABASE_NAME = "theme.db";

	/**
	 * The table name here must match THEME_LIST_TABLE, because the provider queries, inserts and
	 * deletes by that constant.
	 */
	private static final String DATABASE_CREATE_LIST = "create table theme (_id integer primary key, name text);";

	private static final int DATABAE_VERSION = 1;

	/**
	 * Package-private, so only classes in this package, such as ThemeProvider, can create the
	 * helper.
	 */
	ThemeDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABAE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(DATABASE_CREATE_LIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
