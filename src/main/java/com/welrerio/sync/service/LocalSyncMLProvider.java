package com.welrerio.sync.service;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.sync.provider.SyncMLDb;

/**
 * Reads the sync database in this process without a ContentResolver. The sync log comes newest
 * first unless an order is given. close() lets go of the shared helper; its database stays open
 * while a cursor from it, on any thread, is not closed yet.
 */
public class LocalSyncMLProvider {
    private static SQLiteOpenHelper sHelper;

    public static synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (sHelper == null) {
            sHelper = SyncMLDb.openHelper(ApplicationGlobals.getContext());
        }
        String table = uri.getPathSegments().get(0);
        if (sortOrder == null && SyncMLDb.SyncLog.TABLE.equals(table)) {
            sortOrder = "_id DESC";
        }
        final SQLiteDatabase db = sHelper.getReadableDatabase();
        db.acquireReference();
        return new CursorWrapper(db.query(table, projection, where(uri, selection), selectionArgs,
                null, null, sortOrder)) {
            @Override
            public void close() {
                if (!isClosed()) {
                    super.close();
                    db.releaseReference();
                }
            }
        };
    }

    /** The selection within the table, limited to the row of content://.../<table>/<id>. */
    static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        return "_id=" + Long.parseLong(uri.getPathSegments().get(1))
                + (selection == null ? "" : " AND (" + selection + ")");
    }

    public static synchronized void close() {
        if (sHelper != null) {
            sHelper.close();
            sHelper = null;
        }
    }
}
