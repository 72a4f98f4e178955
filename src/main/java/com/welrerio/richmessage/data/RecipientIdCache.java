package com.welrerio.richmessage.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * The addresses of the canonical address ids that a thread's recipient_ids hold, read from the
 * app's message store and kept once read.
 */
public class RecipientIdCache {
    private static final String TAG = "RecipientIdCache";
    private static final Uri CANONICAL_ADDRESS_URI = Uri.parse(
            "content://mms-sms-im/canonical-address");

    private static Context sContext;
    private static final HashMap<String, String> sAddresses = new HashMap<String, String>();

    static synchronized void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The addresses of space-separated ids, joined by ","; ids of no address are left out. */
    public static String getAddresses(String spaceSepIds) {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(spaceSepIds)) {
            return "";
        }
        for (String id : spaceSepIds.trim().split(" +")) {
            String address = getAddress(id);
            if (!TextUtils.isEmpty(address)) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(address);
            }
        }
        return sb.toString();
    }

    private static String getAddress(String id) {
        Context context;
        synchronized (RecipientIdCache.class) {
            String address = sAddresses.get(id);
            if (address != null || sContext == null) {
                return address;
            }
            context = sContext;
        }
        String address = null;
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Uri.withAppendedPath(CANONICAL_ADDRESS_URI, id),
                    new String[] { "address" }, null, null, null);
            if (c != null && c.moveToFirst()) {
                address = c.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading canonical address " + id + " failed: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (address != null) {
            synchronized (RecipientIdCache.class) {
                sAddresses.put(id, address);
            }
        }
        return address;
    }

    public static synchronized void dump() {
        Log.d(TAG, "*** Recipient ID cache dump ***");
        for (Map.Entry<String, String> e : sAddresses.entrySet()) {
            Log.d(TAG, e.getKey() + ": " + e.getValue());
        }
    }
}
