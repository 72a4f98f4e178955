package com.welrerio.sync.ds.config;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.welrerio.sync.provider.SyncMLDb;

/**
 * The sync profiles of the sync database.
 */
public class SyncProfile {

    private static long first(Context context, String column, String selection, String[] args, long none) {
        SQLiteOpenHelper helper = SyncMLDb.openHelper(context);
        try {
            Cursor c = helper.getReadableDatabase().query(SyncMLDb.ProfileTable.TABLE, new String[] { column },
                    selection, args, null, null, "_id", "1");
            try {
                return c.moveToFirst() ? c.getLong(0) : none;
            } finally {
                c.close();
            }
        } finally {
            helper.close();
        }
    }

    /**
     * The profile a sync takes when none is named: the first one.
     */
    public static long defaultProfile(Context context) {
        return first(context, "_id", null, null, 1);
    }

    /**
     * The contacts datastore of a profile; that of the first profile when there is no such one.
     */
    public static long getContactDatastore(Context context, long profile) {
        long datastore = first(context, "contact", "_id=?", new String[] { String.valueOf(profile) }, -1);
        return datastore != -1 ? datastore : first(context, "contact", null, null, 1);
    }
}
