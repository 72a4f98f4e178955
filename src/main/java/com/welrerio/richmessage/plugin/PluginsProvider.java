/*
 * Exposes two SQLite tables, plugins and wallpapers, through a ContentProvider and routes each
 * request by its URI. A static UriMatcher maps a table URI, and the same URI with a numeric id, to
 * one of four codes. For the id form, query, update and delete add a rowid condition that is ANDed
 * with the caller's selection. Insert ignores any id and appends the new row id to the given URI.
 * Every database call goes through the helper that onCreate stores.
 */
package com.welrerio.richmessage.plugin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class PluginsProvider extends ContentProvider {
    private static final String AUTHORITY = "com.welrerio.richmessage.plugin";

    private static final String TABLE_PLUGINS = "plugins";
    private static final String TABLE_WALLPAPERS = "wallpapers";

    private static final int URI_PLUINS = 0;
    private static final int URI_PLUINS_ID = 1;
    private static final int URI_WALLPAPERS = 2;
    private static final int URI_WALLPAPERS_ID = 3;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_PLUGINS, URI_PLUINS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_PLUGINS + "/#", URI_PLUINS_ID);
        URI_MATCHER.addURI(AUTHORITY, TABLE_WALLPAPERS, URI_WALLPAPERS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_WALLPAPERS + "/#", URI_WALLPAPERS_ID);
    }

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // The helper comes from PluginsDatabaseHelper.getInstance, and returning true reports that
        // the provider loaded.
        mOpenHelper = PluginsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor cursor = null;
        // Each id case deliberately has no break: it narrows the selection to one row, then falls
        // through to the table case that runs the query. Unmatched URIs return null rather than a
        // cursor.
        switch (URI_MATCHER.match(uri)) {

            case URI_PLUINS_ID:
                selection = withRowId(uri, selection);
            case URI_PLUINS:
                cursor = db.query(TABLE_PLUGINS, projection, selection, selectionArgs, null, null,
                        sortOrder);
                break;

            case URI_WALLPAPERS_ID:
                selection = withRowId(uri, selection);
            case URI_WALLPAPERS:
                cursor = db.query(TABLE_WALLPAPERS, projection, selection, selectionArgs, null,
                        null, sortOrder);
                break;

            default:
                return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri ret = null;
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = 0;
        // Both URI forms insert into the same table, and any id already in the URI plays no part
        // in choosing the row.
        switch (URI_MATCHER.match(uri)) {

            case URI_PLUINS:
            case URI_PLUINS_ID:
                rowId = db.insert(TABLE_PLUGINS, null, values);
                break;

            case URI_WALLPAPERS:
            case URI_WALLPAPERS_ID:
                rowId = db.insert(TABLE_WALLPAPERS, null, values);
                break;

            default:
                return null;
        }
        // SQLiteDatabase.insert returns -1 on failure, so only a real row id yields a URI; for
        // example, row 12 inserted through .../plugins gives .../plugins/12, and a failure gives
        // null.
        if (rowId > 0) {
            ret = ContentUris.withAppendedId(uri, rowId);
        }
        return ret;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int ret = 0;
        // Unmatched URIs delete nothing and return 0. Matched ones return the number of rows
        // removed, using the same fall-through as query.
        switch (URI_MATCHER.match(uri)) {

            case URI_PLUINS_ID:
                selection = withRowId(uri, selection);
            case URI_PLUINS:
                ret = db.delete(TABLE_PLUGINS, selection, selectionArgs);
                break;

            case URI_WALLPAPERS_ID:
                selection = withRowId(uri, selection);
            case URI_WALLPAPERS:
                ret = db.delete(TABLE_WALLPAPERS, selection, selectionArgs);
                break;

            default:
                return ret;
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int ret = 0;
        // Same fall-through as delete: the id case narrows the selection, and the result is the
        // number of rows changed, or 0 for an unmatched URI.
        switch (URI_MATCHER.match(uri)) {

            case URI_PLUINS_ID:
                selection = withRowId(uri, selection);
            case URI_PLUINS:
                ret = db.update(TABLE_PLUGINS, values, selection, selectionArgs);
                break;

            case URI_WALLPAPERS_ID:
                selection = withRowId(uri, selection);
            case URI_WALLPAPERS:
                ret = db.update(TABLE_WALLPAPERS, values, selection, selectionArgs);
                break;

            default:
                return ret;
        }
        return ret;
    }

    /**
     * Builds the row filter from the URI's last segment. For .../wallpapers/5 with selection
     * "status = ?" the result is "(rowid=5) AND (status = ?)", and with an empty selection it is
     * just "rowid=5".
     */
    private static String withRowId(Uri uri, String selection) {
        return DatabaseUtils.concatenateWhere("rowid=" + ContentUris.parseId(uri), selection);
    }
}
