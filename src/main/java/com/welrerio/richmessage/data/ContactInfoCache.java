package com.welrerio.richmessage.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * What the contacts database holds for one phone number or email address: the contact's id,
 * name, number label and photo. Entries are kept until clearCache; Contact drops an entry when
 * the contacts change.
 */
public class ContactInfoCache {
    private static final String TAG = "ContactInfoCache";

    private static final String[] PHONE_PROJECTION = new String[] {
        PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE,
        PhoneLookup.LABEL
    };

    private static final String[] EMAIL_PROJECTION = new String[] {
        Data.CONTACT_ID, Data.DISPLAY_NAME
    };

    public static class CacheEntry {
        public long personId;
        public String name;
        public String number;
        public String label;
        public byte[] photo;
    }

    private static ContactInfoCache sInstance;

    private final Context mContext;
    private final HashMap<String, CacheEntry> mCache = new HashMap<String, CacheEntry>();

    private ContactInfoCache(Context context) {
        mContext = context;
    }

    public static synchronized void init(Context context) {
        sInstance = new ContactInfoCache(context.getApplicationContext());
    }

    public static synchronized ContactInfoCache getInstance() {
        return sInstance;
    }

    public static synchronized void clearCache() {
        if (sInstance != null) {
            synchronized (sInstance.mCache) {
                sInstance.mCache.clear();
            }
        }
    }

    void invalidate(String address) {
        synchronized (mCache) {
            mCache.remove(address);
        }
    }

    /**
     * The entry for an address, read from the contacts database when it is not cached. An
     * address of no contact gives an entry with personId 0.
     */
    public CacheEntry getContactInfo(String address) {
        synchronized (mCache) {
            CacheEntry entry = mCache.get(address);
            if (entry != null) {
                return entry;
            }
        }
        CacheEntry entry = Telephony.Mms.isEmailAddress(address)
                ? queryEmail(address) : queryPhone(address);
        if (entry.personId > 0) {
            entry.photo = queryPhoto(entry.personId);
        }
        synchronized (mCache) {
            mCache.put(address, entry);
        }
        return entry;
    }

    private CacheEntry queryPhone(String number) {
        CacheEntry entry = new CacheEntry();
        entry.number = number;
        if (TextUtils.isEmpty(number)) {
            return entry;
        }
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = query(uri, PHONE_PROJECTION, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    entry.personId = c.getLong(0);
                    entry.name = c.getString(1);
                    entry.number = c.getString(2);
                    entry.label = c.getString(4);
                }
            } finally {
                c.close();
            }
        }
        return entry;
    }

    private CacheEntry queryEmail(String email) {
        CacheEntry entry = new CacheEntry();
        entry.number = email;
        Cursor c = query(Email.CONTENT_URI, EMAIL_PROJECTION,
                "UPPER(" + Email.ADDRESS + ")=UPPER(?)", new String[] { email });
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    entry.personId = c.getLong(0);
                    entry.name = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        return entry;
    }

    private byte[] queryPhoto(long personId) {
        Cursor c = query(Data.CONTENT_URI, new String[] { Photo.PHOTO },
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + "=? AND " + Photo.PHOTO + " IS NOT NULL",
                new String[] { String.valueOf(personId), Photo.CONTENT_ITEM_TYPE });
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getBlob(0);
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    private Cursor query(Uri uri, String[] projection, String selection, String[] args) {
        try {
            return mContext.getContentResolver().query(uri, projection, selection, args, null);
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + uri + " failed: " + e);
            return null;
        }
    }
}
