package com.welrerio.richmessage.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The MMSC and proxy used when the device's APN table names none. They are settings of the
 * default preferences: mms_service_center (default the operator's MMSC), mms_proxy_address and
 * mms_proxy_port (default none).
 */
public class DummyApnSettings {
    public static final String KEY_SERVICE_CENTER = "mms_service_center";
    public static final String KEY_PROXY_ADDRESS = "mms_proxy_address";
    public static final String KEY_PROXY_PORT = "mms_proxy_port";

    private static final String DEFAULT_SERVICE_CENTER = "http://mmsc.monternet.com";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getServiceCenter(Context context) {
        return prefs(context).getString(KEY_SERVICE_CENTER, DEFAULT_SERVICE_CENTER);
    }

    public static String getProxyAddress(Context context) {
        return prefs(context).getString(KEY_PROXY_ADDRESS, null);
    }

    /**
     * -1 when no proxy port is set.
     */
    public static int getProxyPort(Context context) {
        return prefs(context).getInt(KEY_PROXY_PORT, -1);
    }
}
