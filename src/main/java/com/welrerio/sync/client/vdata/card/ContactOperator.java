package com.welrerio.sync.client.vdata.card;

import android.content.ContentResolver;

import com.welrerio.contacts.model.ContactsOperatorImp;

/**
 * Reads and writes raw contacts as an ordinary caller, not as a sync adapter, so the provider
 * marks what is written dirty for the next sync.
 */
public class ContactOperator {

	/**
	 * Null when no raw contact has that id.
	 */
	public static ContactStruct load(long rawContactId, ContentResolver resolver) {
		return ContactsOperatorImp.load(rawContactId, resolver);
	}

	/**
	 * Returns the new raw contact's id.
	 */
	public static long addWithNotSyncCaller(ContactStruct contact, ContentResolver resolver) {
		return ContactsOperatorImp.add(contact, resolver);
	}

	public static boolean updateWithNotSyncCaller(long rawContactId, ContactStruct contact,
			ContentResolver resolver) {
		return ContactsOperatorImp.update(rawContactId, contact, resolver);
	}

	public static boolean batchDeleteWithNotSyncCaller(long[] ids, int offset, int len,
			ContentResolver resolver) {
		return ContactsOperatorImp.batchDelete(ids, offset, len, resolver);
	}
}
