package com.welrerio.richmessage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.mms.util.SqliteWrapper;

/**
 * Download state of an MMS (its "st" column: 128 unstarted, 129 downloading, 130 transient
 * failure, 135 permanent failure; 132 is shown as "downloading now").
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";

    public static final int STATE_UNSTARTED = 128;

    private static DownloadManager sInstance;

    private final Context mContext;

    private DownloadManager(Context context) {
        mContext = context;
    }

    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadManager(context);
        }
    }

    public static DownloadManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return sInstance;
    }

    public int getState(Uri uri) {
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(), uri,
                new String[] { "st" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        Log.v(TAG, "no download state for " + uri);
        return STATE_UNSTARTED;
    }
}
