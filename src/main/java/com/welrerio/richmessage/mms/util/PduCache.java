package com.welrerio.richmessage.mms.util;

import android.net.Uri;

import com.welrerio.richmessage.mms.pdu.GenericPdu;

import java.util.HashMap;
import java.util.Iterator;

/** The PDUs loaded from the MMS store, by their message Uri, until the message changes. */
public final class PduCache {
    private static PduCache sInstance;

    private final HashMap<Uri, GenericPdu> mPdus = new HashMap<Uri, GenericPdu>();

    private PduCache() {
    }

    public static synchronized PduCache getInstance() {
        if (sInstance == null) {
            sInstance = new PduCache();
        }
        return sInstance;
    }

    public synchronized void put(Uri uri, GenericPdu pdu) {
        mPdus.put(uri, pdu);
    }

    public synchronized GenericPdu get(Uri uri) {
        return mPdus.get(uri);
    }

    /** Forgets the message at uri, or every message under it when uri names a folder or store. */
    public synchronized void purge(Uri uri) {
        if (uri == null) {
            return;
        }
        String prefix = uri.toString();
        for (Iterator<Uri> it = mPdus.keySet().iterator(); it.hasNext();) {
            String key = it.next().toString();
            if (key.equals(prefix) || key.startsWith(prefix + "/")) {
                it.remove();
            }
        }
    }

    public synchronized void purgeAll() {
        mPdus.clear();
    }
}
