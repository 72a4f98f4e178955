package com.welrerio.sync.client.common;

import android.util.Log;

/**
 * Log output of the contacts and sync parts, through android.util.Log.
 */
public class Logger {

	public static void logD(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void logE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logW(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
