package com.welrerio.richmessage.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;

/**
 * Addresses of an MMS, read from its addr rows (type 137 the sender, 151 the recipients).
 */
public class AddressUtils {
    private static final int FROM = 137;
    private static final int TO = 151;

    private AddressUtils() {
    }

    public static String getFrom(Context context, Uri uri) {
        return getAddresses(context, uri, FROM);
    }

    /**
     * The other party of an MMS: the sender of one in the inbox (msg_box 1), else its recipients,
     * comma-separated.
     */
    public static String getAddressByType(Context context, Uri uri) {
        int msgBox = 0;
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), uri,
                new String[] { "msg_box" }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    msgBox = c.getInt(0);
                }
            } finally {
                c.close();
            }
        }
        return getAddresses(context, uri, msgBox == 1 ? FROM : TO);
    }

    private static String getAddresses(Context context, Uri uri, int type) {
        Uri addrUri = Uri.withAppendedPath(uri, "addr");
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), addrUri,
                new String[] { "address" }, "type=" + type, null, null);
        if (c == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            while (c.moveToNext()) {
                String address = c.getString(0);
                if (!TextUtils.isEmpty(address)) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(address);
                }
            }
        } finally {
            c.close();
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    public static boolean containsEmailAddress(String[] addresses) {
        for (String address : addresses) {
            if (TelephonyConstant.Mms.isEmailAddress(address)) {
                return true;
            }
        }
        return false;
    }
}
