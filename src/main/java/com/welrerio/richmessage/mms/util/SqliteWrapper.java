package com.welrerio.richmessage.mms.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

/**
 * ContentResolver calls that survive a database error: the framework's SqliteWrapper tells the
 * user when storage is full and answers null (or -1); any other SQLiteException is thrown.
 */
public final class SqliteWrapper {

    private SqliteWrapper() {
    }

    public static void checkSQLiteException(Context context, SQLiteException e) {
        android.database.sqlite.SqliteWrapper.checkSQLiteException(context, e);
    }

    public static Cursor query(Context context, ContentResolver resolver, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return android.database.sqlite.SqliteWrapper.query(context, resolver, uri, projection,
                selection, selectionArgs, sortOrder);
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri,
            ContentValues values) {
        return android.database.sqlite.SqliteWrapper.insert(context, resolver, uri, values);
    }

    public static int update(Context context, ContentResolver resolver, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {
        return android.database.sqlite.SqliteWrapper.update(context, resolver, uri, values, where,
                selectionArgs);
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        return android.database.sqlite.SqliteWrapper.delete(context, resolver, uri, where,
                selectionArgs);
    }
}
