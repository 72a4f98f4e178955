/*
 * Serves theme data through a content provider. The list URI reads the theme table through the
 * helper, while the current URI answers with a one-row cursor built from shared preferences.
 * onCreate must run before the other methods, since each of them uses the helper it sets. Insert
 * and delete act on the theme table whatever URI is passed, and update changes nothing.
 */
package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.sn.LogConfig;

public class ThemeProvider extends ContentProvider {

	private ThemeDatabaseHelper mDbHelper;

	public static final String AUTHORITY = "com.welrerio.richmessage.theme";
	/**
	 * Same path as the "current" URI registered below, so callers can query the current theme
	 * through this string.
	 */
	public static final String CURRENT_THEME_STRING = "content://"
			+ AUTHORITY + "/current";

	/**
	 * Match codes returned by sURIMatcher; any other URI yields NO_MATCH, and query then falls
	 * through the switch and returns null.
	 */
	private static final int THEME_LIST = 0;
	private static final int CURRENT_THEME = 1;

	private static final UriMatcher sURIMatcher;

	static {
		sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sURIMatcher.addURI(AUTHORITY, "list", THEME_LIST);
		sURIMatcher.addURI(AUTHORITY, "current", CURRENT_THEME);
	}

	/**
	 * The URI is ignored: selection and selectionArgs go straight to the theme table, so a null
	 * selection removes every row.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		return db.delete(ThemeDatabaseHelper.THEME_LIST_TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces a URI;
		// for example, id 7 gives the passed URI with "/7" appended.
		long id = db.insert(ThemeDatabaseHelper.THEME_LIST_TABLE, null, values);
		if (id > 0) {
			return ContentUris.withAppendedId(uri, id);
		}
		return null;
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		mDbHelper = new ThemeDatabaseHelper(context);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		Cursor c = null;
		int match = sURIMatcher.match(uri);
		switch (match) {
		case THEME_LIST:
			qb.setTables(ThemeDatabaseHelper.THEME_LIST_TABLE);
			// Any query failure is only logged and printed, so the caller receives a null cursor
			// instead of an exception.
			try {
				c = qb.query(db, projection, selection, selectionArgs, null,
						null, sortOrder, null);
			} catch (Exception ex) {
				if (LogConfig.DEBUG)
					Log.i("ThemeProvider", "Exception happens");
				ex.printStackTrace();
			}
			break;
		case CURRENT_THEME:
			// The current theme never comes from the database; with no stored value it falls back
			// to "com.welrerio.richmessage".
			SharedPreferences mPrefs = getContext()
					.getSharedPreferences("com.welrerio.richmessage.theme", 0);
			String theme = mPrefs.getString("now_theme_is",
					"com.welrerio.richmessage");
			// The single column is named with the THEME_TABLE constant, "current_theme", so
			// readers must ask for that column name to get the theme string.
			c = new MatrixCursor(new String[] { ThemeDatabaseHelper.THEME_TABLE });
			((MatrixCursor)c).addRow(new Object[]{theme});
			break;
		}

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
