/*
 * Forwards debug, error and warning messages to the sync client's Logger under a fixed tag, or the
 * caller's tag for the two-argument d. The enable flag starts true and nothing here changes it.
 */
package com.welrerio.common.util;

import com.welrerio.sync.client.common.Logger;

public class BLog {
	private static String TAG = "WelrerioContactsService";
	private static boolean ACCOUNT_LOG_EABLED = true;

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
