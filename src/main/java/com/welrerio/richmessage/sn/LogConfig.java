/*
 * Holds the shared DEBUG flag, which is always true unless the build type starts with "user",
 * where it follows Log.isLoggable for DEBUG.
 */
package com.welrerio.richmessage.sn;

import android.os.Build;
import android.util.Log;

public class LogConfig {

    private static final String TAG = "ServiceNumber";
    public static boolean DEBUG = Build.TYPE.startsWith("user") ? Log.isLoggable(TAG, Log.DEBUG) : true;
}
