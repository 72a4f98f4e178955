package com.welrerio.sync.client.common;

import android.content.Context;

import com.welrerio.contacts_plus.R;

/**
 * Lets one bulk operation on the contacts run at a time. Operation codes: 1 merge, 2 import,
 * 3 sync, 4 delete of the local contacts.
 */
public class ContactLock {
	public static final int IDLE = 0;
	public static final int MERGE = 1;
	public static final int IMPORT = 2;
	public static final int SYNC = 3;
	public static final int DELETE_LOCAL = 4;

	private static int sStatus = IDLE;

	public static synchronized boolean isInIdle() {
		return sStatus == IDLE;
	}

	/**
	 * Takes the lock for op; false when another operation holds it.
	 */
	public static synchronized boolean lockStatus(int op) {
		if (sStatus != IDLE) {
			return false;
		}
		sStatus = op;
		return true;
	}

	/**
	 * Frees the lock if op holds it.
	 */
	public static synchronized void unLockStatus(int op) {
		if (sStatus == op) {
			sStatus = IDLE;
		}
	}

	/**
	 * Tells which operation is running.
	 */
	public static synchronized String getErrorMsg(Context context) {
		switch (sStatus) {
		case MERGE:
			return context.getString(R.string.error_merge_is_run);
		case IMPORT:
			return context.getString(R.string.error_import_is_run);
		case SYNC:
			return context.getString(R.string.error_sync_is_run);
		default:
			return context.getString(R.string.error_contact_operate_is_run);
		}
	}
}
