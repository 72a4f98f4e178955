package com.welrerio.richmessage.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;

import java.util.HashSet;

/**
 * Which conversations (main thread ids) hold a draft. Filled from the message summary's draft box
 * (msg_box 3) at init and on refresh, and kept by setDraftState as drafts are saved and dropped.
 */
public class DraftCache {
    private static final String TAG = "DraftCache";
    private static final int DRAFT_BOX = 3;

    private static DraftCache sInstance;

    private final Context mContext;
    private final HashSet<Long> mDraftSet = new HashSet<Long>();

    private DraftCache(Context context) {
        mContext = context;
        refresh();
    }

    public static void init(Context context) {
        sInstance = new DraftCache(context);
    }

    public static DraftCache getInstance() {
        return sInstance;
    }

    /**
     * Reloads the set from the store on a background thread.
     */
    public void refresh() {
        new Thread(new Runnable() {
            public void run() {
                rebuildCache();
            }
        }, "DraftCache.refresh").start();
    }

    private void rebuildCache() {
        HashSet<Long> newDraftSet = new HashSet<Long>();
        Cursor cursor = SqliteWrapper.query(mContext, mContext.getContentResolver(),
                TelephonyConstant.MessageSummary.CONTENT_URI, new String[] { "thread_id" },
                "msg_box=?", new String[] { String.valueOf(DRAFT_BOX) }, null);
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                newDraftSet.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        synchronized (mDraftSet) {
            mDraftSet.clear();
            mDraftSet.addAll(newDraftSet);
        }
    }

    public boolean hasDraft(long threadId) {
        synchronized (mDraftSet) {
            return mDraftSet.contains(threadId);
        }
    }

    public void setDraftState(long threadId, boolean hasDraft) {
        synchronized (mDraftSet) {
            if (hasDraft) {
                mDraftSet.add(threadId);
            } else {
                mDraftSet.remove(threadId);
            }
        }
    }

    public void dump() {
        synchronized (mDraftSet) {
            Log.i(TAG, "dump: " + mDraftSet);
        }
    }
}
