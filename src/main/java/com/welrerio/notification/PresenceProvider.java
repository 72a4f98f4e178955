package com.welrerio.notification;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Presence of the account's friends, read from the service's roster: content://
 * com.welrerio.notification_&lt;appId&gt;/user with the columns welrerio_id and status (1 online,
 * 0 offline). Read only.
 */
public class PresenceProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE user (welrerio_id TEXT PRIMARY KEY, status INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        mDb.delete("user", null, null);
        NotificationService service = NotificationService.getInstance();
        Connection connection = service == null ? null : service.getConnection();
        if (connection != null && connection.isAuthenticated()) {
            Roster roster = connection.getRoster();
            for (RosterEntry entry : roster.getEntries()) {
                ContentValues values = new ContentValues();
                values.put("welrerio_id", StringUtils.parseName(entry.getUser()));
                values.put("status", roster.getPresence(entry.getUser()).isAvailable() ? 1 : 0);
                mDb.insert("user", null, values);
            }
        }
        return mDb.query("user", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
