package com.welrerio.profile.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract.Profile;

import com.welrerio.contacts.model.ContactProviderOperation;

/**
 * Queues writes of the profile's raw contacts and their data rows.
 */
public class ContactProfileProviderOperation extends ContactProviderOperation {

	public ContactProfileProviderOperation(ContentResolver resolver) {
		super(resolver, Profile.CONTENT_RAW_CONTACTS_URI, Uri.withAppendedPath(Profile.CONTENT_URI, "data"));
	}
}
