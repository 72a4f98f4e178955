/*
 * Debug logging is on for build types that do not start with "user"; on those that do, including
 * "userdebug", it follows whether the QSC tag is loggable at DEBUG.
 */
package com.welrerio.qsc;

import android.os.Build;
import android.util.Log;

public class LogConfig {
	public static final String TAG = "QSC";
	public static boolean DEBUG = Build.TYPE.startsWith("user") ? Log.isLoggable(
			TAG, Log.DEBUG) : true;
}
