/*
 * Reads raw contact IDs from the system contacts provider and loads single contacts by ID through
 * ContactOperator. getIDs asks AccountMgr for the accounts, calls getAccountIDs for each, and
 * merges the results into one array.
 */
package com.welrerio.contacts.manage.imports;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;

public class SysContactsReader implements IContactReader {
	private Context mContext;
	private ContentResolver mResolver;
	
	public SysContactsReader(Context context){
		mContext = context;
		mResolver = mContext.getContentResolver();
	}
	
	public long[] getAccountIDs(Account account) {
		String where = "account_type=?";
		String[] whereArgs = new String[] { account.type };
		// The phone.local account named Phone Local matches raw contacts with no account type, so
		// the type filter becomes an is-null test with no arguments.
		if ("phone.local".equals(account.type) && "Phone Local".equals(account.name)) {// isPhoneLocalAccount
			where = "account_type is null";
			whereArgs = null;
		}
		Cursor cursor = mResolver.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID }, where, whereArgs, null);
		// Stays null if the query returns no cursor; an empty cursor gives a zero-length array
		// instead.
		long[] ids = null;
		if (cursor != null) {
			ids = new long[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				ids[i] = cursor.getLong(0);
				++i;
			}
			cursor.close();
		}
		return ids;
	}

	/**
	 * get all ids of contacts in system.
	 */
	public long[] getIDs() {
		AccountMgr am = new AccountMgr(mContext);
		Account[] accounts = am.getAccounts();
		ArrayList<Long> array = new ArrayList<Long>();
		for (Account account : accounts) {
			long[] ids = getAccountIDs(account);
			if (ids != null) {
				for (long id : ids)
					array.add(id);
			}
		}

		long[] ids = null;
		// With no IDs across all accounts the result is null, not an empty array.
		if (array.size() > 0) {
			ids = new long[array.size()];
			int i = 0;
			for (long id : array) {
				ids[i] = id;
				++i;
			}
		}
		return ids;
	}

	public ContactStruct getContact(long id) {
		return ContactOperator.load(id, mResolver);
	}
}
