package com.welrerio.sync.client.common;

import android.content.Context;
import android.provider.Settings;

/**
 * What the sync keeps about this device: the time of the last completed contacts sync (its
 * anchor) and the device id sent to the servers.
 */
public class SyncDeviceContext {
    static final String PREFS = "sync_device_context";
    static final String KEY_LAST_ANCHOR = "last_anchor";

    private final Context mContext;

    public SyncDeviceContext(Context context) {
        mContext = context;
    }

    /**
     * Milliseconds of the last sync; 0 when there was none.
     */
    public long getLastAnchor() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_LAST_ANCHOR, 0);
    }

    public void setLastAnchor(long anchor) {
        mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putLong(KEY_LAST_ANCHOR, anchor).commit();
    }

    public String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
