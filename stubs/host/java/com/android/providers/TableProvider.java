/*
 * Stand-in base for the device's own content providers that Robolectric lacks: one SQLite table
 * behind one authority. A URI of the authority is the whole table, one whose last path segment
 * is a number is one row. Tests register a subclass with Robolectric.setupContentProvider.
 */
package com.android.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public abstract class TableProvider extends ContentProvider {

    private final String mTable;
    private final String mColumns;
    private SQLiteOpenHelper mHelper;

    /** columns: the SQL column list after "_id INTEGER PRIMARY KEY AUTOINCREMENT, ". */
    protected TableProvider(String table, String columns) {
        mTable = table;
        mColumns = columns;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), mTable + "_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + mColumns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private String where(Uri uri, String selection) {
        String id = uri.getLastPathSegment();
        if (id == null || !TextUtils.isDigitsOnly(id)) {
            return selection;
        }
        String byId = "_id=" + Long.parseLong(id);
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection),
                args, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(mTable, null, values);
        if (id < 0) {
            return null;
        }
        Uri row = ContentUris.withAppendedId(uri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int count = mHelper.getWritableDatabase().update(mTable, values, where(uri, selection), args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = mHelper.getWritableDatabase().delete(mTable, where(uri, selection), args);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
