package com.welrerio.profile.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.Profile;
import android.provider.ContactsContract.RawContacts;

/**
 * The profile's raw contacts as an IOperator, through ContactsProfileOperatorImp.
 */
public class ContactsProfileOperator implements IOperator {
	private final ContentResolver mResolver;
	private String mAccountType;
	private String mAccountName;

	public ContactsProfileOperator(Context context) {
		mResolver = context.getContentResolver();
	}

	/**
	 * A contact of no account is added to the target account.
	 */
	public long add(ContactProfileStruct contact) {
		return batchAdd(new ContactProfileStruct[] { contact })[0];
	}

	public long[] batchAdd(ContactProfileStruct[] contacts) {
		for (ContactProfileStruct c : contacts) {
			if (c != null && c.getAccountType() == null && mAccountType != null) {
				c.setAccount(mAccountName, mAccountType);
			}
		}
		return ContactsProfileOperatorImp.batchAdd(contacts, mResolver);
	}

	public boolean delete(long id) {
		return ContactsProfileOperatorImp.delete(id, mResolver);
	}

	public boolean update(long id, ContactProfileStruct contact) {
		return ContactsProfileOperatorImp.update(id, contact, mResolver);
	}

	/**
	 * A ContactProfileStruct, or null when no profile raw contact has that id.
	 */
	public Object load(long id) {
		return ContactsProfileOperatorImp.load(id, mResolver);
	}

	public boolean batchUpdate(long[] ids, int fromIndex, int batchCount, ContactProfileStruct[] contacts) {
		return ContactsProfileOperatorImp.batchUpdate(ids, fromIndex, batchCount, mResolver, contacts);
	}

	public boolean batchDelete(long[] ids, int fromIndex, int batchCount) {
		return ContactsProfileOperatorImp.batchDelete(ids, fromIndex, batchCount, mResolver);
	}

	public void setTargetAccount(String accountType, String accountName) {
		mAccountType = accountType;
		mAccountName = accountName;
	}

	/**
	 * Ids of the profile raw contacts of one account that are not deleted. Its callers pass the
	 * account's name first, then its type.
	 */
	public long[] getCurrentItems(String accountName, String accountType) {
		Cursor c = mResolver.query(Profile.CONTENT_RAW_CONTACTS_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND "
						+ RawContacts.DELETED + "=0", new String[] { accountName, accountType }, null);
		if (c == null) {
			return new long[0];
		}
		try {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				ids[i] = c.getLong(0);
			}
			return ids;
		} finally {
			c.close();
		}
	}
}
