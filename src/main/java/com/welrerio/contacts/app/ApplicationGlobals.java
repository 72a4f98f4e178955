package com.welrerio.contacts.app;

import android.content.Context;

/**
 * Process-wide state of the contacts part: the application context, set by ContactsApp, and the
 * ids of its notifications.
 */
public class ApplicationGlobals {
	public static final int NOTIFICATION_ID_NEED_MERGE = 0x1c01;
	public static final int NOTIFICATION_ID_NEED_SYNC = 0x1c02;
	public static final int NOTIFICATION_ID_NEED_IMPORT = 0x1c03;

	private static Context sContext;

	static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * Null until ContactsApp.onCreate has run.
	 */
	public static Context getContext() {
		return sContext;
	}
}
