package com.welrerio.contacts.model;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.ArrayList;

/**
 * Queues raw contact and data row writes and applies them in one batch on the contacts provider.
 * A data row whose raw contact argument is null belongs to the raw contact of the last
 * newContact call, through a back-reference. Empty values queue no row.
 */
public class ContactProviderOperation {
	private static final String TAG = "ContactProviderOperation";

	private final ContentResolver mResolver;
	private final Uri mRawContactsUri;
	private final Uri mDataUri;
	private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();
	private int mLastContactIndex = -1;

	/** Results of the last execute; null when it failed. */
	public ContentProviderResult[] mResults;
	/** Number of newContact calls since the last clear. */
	public int mContactIndexCount;
	/** Batch positions of the newContact operations. */
	public int[] mContactIndexArray = new int[16];

	public ContactProviderOperation(ContentResolver resolver) {
		this(resolver, RawContacts.CONTENT_URI, Data.CONTENT_URI);
	}

	protected ContactProviderOperation(ContentResolver resolver, Uri rawContactsUri, Uri dataUri) {
		mResolver = resolver;
		mRawContactsUri = rawContactsUri;
		mDataUri = dataUri;
	}

	public void newContact(ContactStruct contact) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(mRawContactsUri)
				.withValue(RawContacts.ACCOUNT_NAME, contact.getAccountName())
				.withValue(RawContacts.ACCOUNT_TYPE, contact.getAccountType())
				.withValue(RawContacts.STARRED, contact.isFavorite() ? 1 : 0)
				.withValue(RawContacts.CUSTOM_RINGTONE, contact.getRingtoneFile())
				.withValue(RawContacts.SOURCE_ID, contact.getSourceID());
		mLastContactIndex = mOperations.size();
		if (mContactIndexCount == mContactIndexArray.length) {
			int[] grown = new int[mContactIndexArray.length * 2];
			System.arraycopy(mContactIndexArray, 0, grown, 0, mContactIndexCount);
			mContactIndexArray = grown;
		}
		mContactIndexArray[mContactIndexCount++] = mLastContactIndex;
		mOperations.add(b.build());
	}

	private ContentProviderOperation.Builder newRow(Long rawContactId, String mimeType, boolean isPrimary) {
		ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(mDataUri);
		if (rawContactId == null) {
			b.withValueBackReference(Data.RAW_CONTACT_ID, mLastContactIndex);
		} else {
			b.withValue(Data.RAW_CONTACT_ID, rawContactId);
		}
		return b.withValue(Data.MIMETYPE, mimeType)
				.withValue(Data.IS_PRIMARY, isPrimary ? 1 : 0)
				.withValue(Data.IS_SUPER_PRIMARY, isPrimary ? 1 : 0);
	}

	private static boolean allEmpty(String... values) {
		for (String v : values) {
			if (!TextUtils.isEmpty(v)) {
				return false;
			}
		}
		return true;
	}

	public void addBirthday(Long rawContactId, String birthday) {
		if (TextUtils.isEmpty(birthday)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Event.CONTENT_ITEM_TYPE, false)
				.withValue(Event.TYPE, Event.TYPE_BIRTHDAY)
				.withValue(Event.START_DATE, birthday).build());
	}

	public void addPhoto(Long rawContactId, byte[] photo) {
		if (photo == null || photo.length == 0) {
			return;
		}
		mOperations.add(newRow(rawContactId, Photo.CONTENT_ITEM_TYPE, false)
				.withValue(Photo.PHOTO, photo).build());
	}

	public void addName(Long rawContactId, String prefix, String given, String family, String middle,
			String suffix, String phoneticGiven, String phoneticFamily, String phoneticMiddle,
			String displayName) {
		if (allEmpty(prefix, given, family, middle, suffix, phoneticGiven, phoneticFamily,
				phoneticMiddle, displayName)) {
			return;
		}
		mOperations.add(newRow(rawContactId, StructuredName.CONTENT_ITEM_TYPE, false)
				.withValue(StructuredName.PREFIX, prefix)
				.withValue(StructuredName.GIVEN_NAME, given)
				.withValue(StructuredName.FAMILY_NAME, family)
				.withValue(StructuredName.MIDDLE_NAME, middle)
				.withValue(StructuredName.SUFFIX, suffix)
				.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticGiven)
				.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamily)
				.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddle)
				.withValue(StructuredName.DISPLAY_NAME, displayName).build());
	}

	public void addNickname(Long rawContactId, String nickname) {
		if (TextUtils.isEmpty(nickname)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Nickname.CONTENT_ITEM_TYPE, false)
				.withValue(Nickname.NAME, nickname).build());
	}

	public void addWebpage(Long rawContactId, int type, String url, String label, boolean isPrimary) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Website.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(Website.TYPE, type).withValue(Website.URL, url)
				.withValue(Website.LABEL, label).build());
	}

	public void addNote(Long rawContactId, String note) {
		if (TextUtils.isEmpty(note)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Note.CONTENT_ITEM_TYPE, false)
				.withValue(Note.NOTE, note).build());
	}

	public void addPhone(Long rawContactId, int type, String number, String label, boolean isPrimary) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Phone.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(Phone.TYPE, type).withValue(Phone.NUMBER, number)
				.withValue(Phone.LABEL, label).build());
	}

	public void addOrganization(Long rawContactId, int type, String company, String title,
			String department, String phoneticName, String officeLocation, String label,
			boolean isPrimary) {
		if (allEmpty(company, title, department, phoneticName, officeLocation)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Organization.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(Organization.TYPE, type).withValue(Organization.COMPANY, company)
				.withValue(Organization.TITLE, title)
				.withValue(Organization.DEPARTMENT, department)
				.withValue(Organization.PHONETIC_NAME, phoneticName)
				.withValue(Organization.OFFICE_LOCATION, officeLocation)
				.withValue(Organization.LABEL, label).build());
	}

	public void addEmail(Long rawContactId, int type, String address, String label, boolean isPrimary) {
		if (TextUtils.isEmpty(address)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Email.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(Email.TYPE, type).withValue(Email.ADDRESS, address)
				.withValue(Email.LABEL, label).build());
	}

	/**
	 * The extended address is kept in the neighborhood column, where the loader reads it.
	 */
	public void addPostal(Long rawContactId, int type, String pobox, String extendedAddress,
			String street, String locality, String region, String postcode, String country,
			String label, boolean isPrimary) {
		if (allEmpty(pobox, extendedAddress, street, locality, region, postcode, country)) {
			return;
		}
		mOperations.add(newRow(rawContactId, StructuredPostal.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(StructuredPostal.TYPE, type).withValue(StructuredPostal.POBOX, pobox)
				.withValue(StructuredPostal.NEIGHBORHOOD, extendedAddress)
				.withValue(StructuredPostal.STREET, street)
				.withValue(StructuredPostal.CITY, locality)
				.withValue(StructuredPostal.REGION, region)
				.withValue(StructuredPostal.POSTCODE, postcode)
				.withValue(StructuredPostal.COUNTRY, country)
				.withValue(StructuredPostal.LABEL, label).build());
	}

	/**
	 * protocol is the IM service (Im.PROTOCOL_*), which the loader reads back as the type.
	 */
	public void addIM(Long rawContactId, int protocol, String data, String label,
			String customProtocol, boolean isPrimary) {
		if (TextUtils.isEmpty(data)) {
			return;
		}
		mOperations.add(newRow(rawContactId, Im.CONTENT_ITEM_TYPE, isPrimary)
				.withValue(Im.TYPE, Im.TYPE_OTHER).withValue(Im.PROTOCOL, protocol)
				.withValue(Im.DATA, data).withValue(Im.LABEL, label)
				.withValue(Im.CUSTOM_PROTOCOL, customProtocol).build());
	}

	/**
	 * Removes the rows of one kind of data of a raw contact, before they are written anew.
	 */
	public void deleteData(long rawContactId, String mimeType) {
		mOperations.add(ContentProviderOperation.newDelete(mDataUri)
				.withSelection(Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
						new String[] { String.valueOf(rawContactId), mimeType }).build());
	}

	public void delete(long rawContactId) {
		mOperations.add(ContentProviderOperation.newDelete(
				ContentUris.withAppendedId(mRawContactsUri, rawContactId)).build());
	}

	/**
	 * Applies the queued operations. On failure mResults is null and the error is logged.
	 */
	public void execute() {
		mResults = null;
		if (mOperations.isEmpty()) {
			return;
		}
		try {
			mResults = mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
		} catch (RemoteException e) {
			Log.e(TAG, "applyBatch failed", e);
		} catch (OperationApplicationException e) {
			Log.e(TAG, "applyBatch failed", e);
		}
	}

	public void clear() {
		mOperations.clear();
		mContactIndexCount = 0;
		mLastContactIndex = -1;
	}

	public int size() {
		return mOperations.size();
	}
}
