/*
 * Mirrors BLog, forwarding debug, error and warning messages to the sync client's Logger, but
 * gates every call on whether the application context reports debug mode.
 */
package com.welrerio.common.util;

import com.welrerio.app.Env;
import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.sync.client.common.Logger;

public class HttpLog {
	private static String TAG = "WelrerioContactsService";
	/**
	 * Evaluated once, when the class is first loaded, so logging follows the debug state at that
	 * moment and ignores later changes.
	 */
	private static boolean ACCOUNT_LOG_EABLED = Env.isDebugMode(ApplicationGlobals.getContext());

	public static void d(String message) {
		if (ACCOUNT_LOG_EABLED) {
			Logger.logD(TAG, message);
		}
	}

	public static void d(String tag, String message) {
		if (ACCOUNT_LOG_EABLED) {
			Logger.logD(tag, message);
		}
	}

	public static void e(String message) {
		if (ACCOUNT_LOG_EABLED) {
			Logger.logE(TAG, message);
		}
	}

	public static void w(String message) {
		if (ACCOUNT_LOG_EABLED) {
			Logger.logW(TAG, message);
		}
	}
}
