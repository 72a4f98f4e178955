/*
 * Keeps one shared cache of VCardItem objects built from path strings, holding at most fifteen.
 * getItem returns a cached item or, on a miss, parses the path as a Uri, builds the item and
 * stores it through add, which first evicts and destroys the oldest entry. The queue keeps keys in
 * insertion order and the map holds the items, so the two change together. clearAllVCardItem and
 * dump work under the singleton's lock and leave things as they are when getInstance was never
 * called.
 */
package com.welrerio.richmessage.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.util.VCardItem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class VCardItemCache {
    private static final String TAG = "ImVCardCache";
    private static final int MAX_NUMBER_OF_VCARD = 15;

    final private Context mContext;
    private Map<String, VCardItem> mCache;
    private Queue<String> mQueue;
    private static VCardItemCache sInstance = null;

    public static synchronized VCardItemCache getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context stops the long-lived singleton from holding on to a
            // shorter-lived context.
            sInstance = new VCardItemCache(context.getApplicationContext());
        }
        return sInstance;
    }

    private VCardItemCache(Context context) {
        mCache = new HashMap<String, VCardItem>();
        mQueue = new LinkedList<String>();
        mContext = context;
    }

    private void add(String path, VCardItem vcardItem) {
        // Eviction is first-in first-out: a cache hit does not reorder the queue, so adding a
        // sixteenth item drops the first one added.
        if (mQueue.size() == MAX_NUMBER_OF_VCARD) {
            String key = mQueue.poll();
            removeVCardItem(key);
        }
        mCache.put(path, vcardItem);
        mQueue.offer(path);
    }

    private boolean removeVCardItem(String path) {
        boolean removedFlag = false;
        // Map.remove returns null for an absent key, so only items the cache actually held are
        // destroyed.
        VCardItem tempItem = mCache.remove(path);
        if (tempItem != null) {
            tempItem.destroy();
            removedFlag = true;
        }
        return removedFlag;
    }

    public VCardItem getItem(String path) {
        VCardItem vcardItem = mCache.get(path);
        if (vcardItem == null) {
            // Any Throwable from parsing or construction is swallowed, so the method returns null
            // and caches nothing.
            try {
                Uri fileUri = Uri.parse(path);
                if (fileUri != null) {
                    vcardItem = new VCardItem(mContext, fileUri);
                    // add to cache
                    add(fileUri.toString(), vcardItem);
                }
            } catch (Throwable e) {
                // do nothing
            }
        }
        return vcardItem;
    }

    public static void clearAllVCardItem() {
        if (sInstance != null) {
            synchronized (sInstance) {
                while (sInstance.mQueue.peek() != null) {
                    String key = sInstance.mQueue.poll();
                    sInstance.removeVCardItem(key);
                }
            }
        }
    }

    public static void dump() {
        if (sInstance != null) {
            synchronized (sInstance) {
                Log.d(TAG, "**** VCard cache dump ****");
                for (String key : sInstance.mCache.keySet()) {
                    Log.d(TAG, String.format("key: %s; values: %s", key,
                            sInstance.mCache.get(key).toString()));
                }
            }
        } else {
            Log.d(TAG, "**** VCard cache is empty ****");
        }
    }
}
