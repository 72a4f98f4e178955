package com.welrerio.common.contact;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.contacts.manage.merge.Utils;

/**
 * The sync state of the contacts of the com.welrerio account.
 */
public class ContactsHelper {
	private static final String ACCOUNT_TYPE = "com.welrerio";

	/**
	 * Null when no com.welrerio account is signed in.
	 */
	public static Account getWelrerioAccount(Context context) {
		Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/**
	 * True when the account's contacts are synced automatically.
	 */
	public static boolean canAutoSyncContacts(Context context) {
		Account account = getWelrerioAccount(context);
		return account != null && ContentResolver.getMasterSyncAutomatically()
				&& ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY);
	}

	public static boolean isContactsInSyncing(Context context) {
		Account account = getWelrerioAccount(context);
		return account != null && ContentResolver.isSyncActive(account, ContactsContract.AUTHORITY);
	}

	/**
	 * Number of the account's raw contacts changed since the last sync, deleted ones included.
	 */
	public static int getChangedContactsCount(Context context) {
		Cursor c = context.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID }, RawContacts.ACCOUNT_TYPE + "=? AND "
						+ RawContacts.DIRTY + "=1", new String[] { ACCOUNT_TYPE }, null);
		if (c == null) {
			return 0;
		}
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/**
	 * Asks for a sync of the account's contacts now; does nothing without an account.
	 */
	public static void requestContactsSyncOnAccount(Account account) {
		if (account == null) {
			return;
		}
		Bundle extras = new Bundle();
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
	}

	public static boolean isSDK4_0Available() {
		return Utils.isSDKAvailable();
	}
}
