package com.welrerio.qsc;

import android.util.Log;

/**
 * The quick search's log: log writes only while LogConfig.DEBUG is on, logg always.
 */
public class LogTag {

	public static void log(String tag, String msg) {
		if (LogConfig.DEBUG) {
			Log.d(LogConfig.TAG, tag + ": " + msg);
		}
	}

	public static void logg(String tag, String msg) {
		Log.i(LogConfig.TAG, tag + ": " + msg);
	}
}
