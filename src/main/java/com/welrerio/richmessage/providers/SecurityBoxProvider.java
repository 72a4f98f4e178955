/*
 * Exposes the security_summary SQLite table through a content provider that answers two URI
 * shapes: the bare authority for the whole table and one numeric path segment for a single row by
 * _id. Every request method takes its database from the helper created in onCreate, so onCreate
 * must have run before any of them. Writes notify observers through the ContentResolver, and the
 * cursors from query are registered on the authority root so those notifications can refresh them.
 * applyBatch runs a list of operations inside one SQLite transaction.
 */
package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.sn.LogConfig;

import java.util.ArrayList;

public class SecurityBoxProvider extends ContentProvider {

    public static final String TABLE = "security_summary";
    public static final String AUTHORITY = "com.welrerio.richmessage.security";

    /**
     * Routes each incoming URI to ALL or SECURITY_ID; any other URI yields NO_MATCH (-1), which
     * query and delete reject with IllegalArgumentException and update with
     * UnsupportedOperationException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    private static final int ALL = 1;

    private static final int SECURITY_ID = 2;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private SQLiteDatabase db;

    private SecurityDatabaseHelper mDbHelper;

    static {
        sURIMatcher.addURI(AUTHORITY, null, ALL);
        sURIMatcher.addURI(AUTHORITY, "#", SECURITY_ID);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;

        String where = "";
        switch (sURIMatcher.match(uri)) {
        case ALL:
            // Whole-table delete passes the caller's selection straight through, so a null
            // selection removes every row.
            count = db.delete(TABLE, selection, selectionArgs);
            break;
        case SECURITY_ID:
            where = "_id = " + uri.getLastPathSegment();
            count = db.delete(TABLE, where, null);
            break;
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // The notification always goes to the root URI, even when count is 0, which is the same
        // URI that query registers its cursors on.
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
    
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri resultUri = null;
        long rowId;
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Insert does no URI matching, so any URI writes to the table; db.insert returns -1 on
        // failure, which leaves resultUri null and skips the notification, while a new row 12
        // inserted via the root yields .../12.
        rowId = db.insert(TABLE, null, values);
        if(rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            resultUri = ContentUris.withAppendedId(uri, rowId);
        }
        return resultUri;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new SecurityDatabaseHelper(getContext());
        // Opening the writable database here makes the helper open or create it when the provider
        // starts rather than on the first request.
        db = mDbHelper.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = sURIMatcher.match(uri);
        String where = "";
        String groupBy = null;
        queryBuilder.setTables(TABLE);
        Cursor cursor = null;
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        switch (uriType) {
        case ALL:
            try {
                // Any exception from the query is logged and swallowed, so a null return means the
                // query failed rather than that it raised an exception.
                cursor = queryBuilder.query(db, projection, selection,
                        selectionArgs, groupBy, null, sortOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext()
                            .getContentResolver(), Uri
                            .parse("content://" + AUTHORITY));
                }
            } catch (Exception e) {
                if (LogConfig.DEBUG) {
                    Log.i("SecurityProvider", "Exception happens");
                }
                e.printStackTrace();
            }
            break;
        case SECURITY_ID:
            where = DatabaseUtils.concatenateWhere("_id = " + uri.getLastPathSegment(), selection);
            try {
                cursor = queryBuilder.query(db, projection, where,
                        selectionArgs, groupBy, null, sortOrder, null);
                if (cursor != null) {
                    cursor.setNotificationUri(getContext()
                            .getContentResolver(), Uri
                            .parse("content://" + AUTHORITY));
                }
            } catch (Exception e) {
                if (LogConfig.DEBUG) {
                    Log.i("SecurityProvider", "Exception happens");
                }
                e.printStackTrace();
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Only single-row updates are accepted; the root URI and unmatched URIs throw
        // UnsupportedOperationException.
        final int updateMatch = sURIMatcher.match(uri);
        switch (updateMatch) {
        case SECURITY_ID: {
            // the id is the only path segment of this URI
            String where = DatabaseUtils.concatenateWhere("_id=" + uri.getPathSegments().get(0), selection);
            int updateCount = db.update(TABLE, values, where,
                    selectionArgs);
            // Observers are told only when at least one row changed, and on the row URI rather
            // than the root.
            if (updateCount > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return updateCount;
        }

        default: {
            throw new UnsupportedOperationException("Cannot update URL: " + uri);
        }
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentProviderResult[] result = null;
        // The batch's operations call back into this provider's insert, update and delete; if any
        // throws, setTransactionSuccessful is skipped, endTransaction rolls the transaction back
        // and the exception reaches the caller.
        db.beginTransaction();
        try {
            result = super.applyBatch(operations);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return result;

    }

}
