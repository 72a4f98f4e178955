package com.welrerio.richmessage.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * The names of all contacts by phone number and email address, read in one pass on a worker
 * thread at init and again after each change of the contacts, so that a list can show a name at
 * once, before the contact's full lookup. Numbers match on their last seven digits.
 */
public class ContactNameCache {
    private static final String TAG = "ContactNameCache";
    private static final int MIN_MATCH = 7;

    private static ContactNameCache sInstance;

    private final Context mContext;
    private final Handler mHandler;
    private HashMap<String, String> mNames = new HashMap<String, String>();

    private final Runnable mLoader = new Runnable() {
        public void run() {
            load();
        }
    };

    private ContactNameCache(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mHandler = new Handler(thread.getLooper());
        context.getContentResolver().registerContentObserver(ContactsContract.AUTHORITY_URI, true,
                new ContentObserver(mHandler) {
                    @Override
                    public void onChange(boolean selfChange) {
                        mHandler.removeCallbacks(mLoader);
                        mHandler.post(mLoader);
                    }
                });
        mHandler.post(mLoader);
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new ContactNameCache(app);
        }
    }

    /** The name of the contact holding this number or email, or null when none is known. */
    public static String getName(String address) {
        ContactNameCache cache;
        synchronized (ContactNameCache.class) {
            cache = sInstance;
        }
        if (cache == null || TextUtils.isEmpty(address)) {
            return null;
        }
        String key = key(address);
        synchronized (cache) {
            return key.length() == 0 ? null : cache.mNames.get(key);
        }
    }

    static String key(String address) {
        if (address.indexOf('@') >= 0) {
            return address.trim().toLowerCase();
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < address.length(); i++) {
            char c = address.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        int start = Math.max(0, digits.length() - MIN_MATCH);
        return digits.substring(start);
    }

    private void load() {
        HashMap<String, String> names = new HashMap<String, String>();
        Cursor c = null;
        try {
            c = mContext.getContentResolver().query(Data.CONTENT_URI,
                    new String[] { Data.DATA1, Data.DISPLAY_NAME },
                    Data.MIMETYPE + " IN (?,?)",
                    new String[] { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE }, null);
            while (c != null && c.moveToNext()) {
                String address = c.getString(0);
                String name = c.getString(1);
                if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(name)
                        && key(address).length() > 0) {
                    names.put(key(address), name);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "loading the contact names failed: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        synchronized (this) {
            mNames = names;
        }
    }
}
