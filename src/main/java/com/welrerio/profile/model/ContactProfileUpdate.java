package com.welrerio.profile.model;

import android.content.ContentResolver;

import com.welrerio.contacts.model.ContactUpdate;

/**
 * Replaces the data rows of a profile raw contact with those of a ContactProfileStruct.
 */
public class ContactProfileUpdate {

	public static boolean update(long rawContactId, ContactProfileStruct contact, ContentResolver resolver) {
		ContactProfileProviderOperation op = new ContactProfileProviderOperation(resolver);
		if (!updatePeopleNoCommit(rawContactId, contact, resolver, op)) {
			return false;
		}
		op.execute();
		return op.mResults != null;
	}

	public static boolean updatePeopleNoCommit(long rawContactId, ContactProfileStruct contact,
			ContentResolver resolver, ContactProfileProviderOperation op) {
		return ContactUpdate.updatePeopleNoCommit(rawContactId, contact, resolver, op);
	}
}
