package com.welrerio.contacts.model;

import android.content.ContentResolver;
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

import com.welrerio.sync.client.vdata.card.ContactStruct;

/**
 * Replaces the data rows of an existing raw contact with those of a ContactStruct. Group
 * memberships are kept.
 */
public class ContactUpdate {

	private static final String[] REWRITTEN_KINDS = { StructuredName.CONTENT_ITEM_TYPE,
			Nickname.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
			StructuredPostal.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
			Im.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE,
			Photo.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE };

	public static boolean update(long rawContactId, ContactStruct contact, ContentResolver resolver) {
		ContactProviderOperation op = new ContactProviderOperation(resolver);
		if (!updatePeopleNoCommit(rawContactId, contact, resolver, op)) {
			return false;
		}
		op.execute();
		return op.mResults != null;
	}

	/**
	 * Queues the update on op without applying it. False when there is nothing to update.
	 */
	public static boolean updatePeopleNoCommit(long rawContactId, ContactStruct contact,
			ContentResolver resolver, ContactProviderOperation op) {
		if (contact == null || rawContactId <= 0) {
			return false;
		}
		for (String kind : REWRITTEN_KINDS) {
			op.deleteData(rawContactId, kind);
		}
		Long id = rawContactId;
		op.addName(id, contact.getPrefix(), contact.getGivenName(), contact.getFamilyName(),
				contact.getMiddleName(), contact.getSuffix(), contact.getPhoneticGivenName(),
				contact.getPhoneticFamilyName(), contact.getPhoneticMiddleName(),
				contact.getDisplayName());
		op.addNickname(id, contact.getNickName());
		op.addBirthday(id, contact.getBirthday());
		for (ContactStruct.PhotoData photo : contact.getPhotoList()) {
			op.addPhoto(id, photo.photoBytes);
		}
		for (ContactStruct.PhoneData phone : contact.getPhoneList()) {
			op.addPhone(id, phone.type, phone.data, phone.label, phone.isPrimary);
		}
		for (ContactStruct.EmailData email : contact.getEmailList()) {
			op.addEmail(id, email.type, email.data, email.label, email.isPrimary);
		}
		for (ContactStruct.PostalData postal : contact.getPostalList()) {
			op.addPostal(id, postal.type, postal.pobox, postal.extendedAddress, postal.street,
					postal.localty, postal.region, postal.postalCode, postal.country,
					postal.label, postal.isPrimary);
		}
		for (ContactStruct.OrganizationData org : contact.getOrganizationList()) {
			op.addOrganization(id, org.type, org.companyName, org.positionName, org.department,
					null, null, org.label, org.isPrimary);
		}
		for (ContactStruct.ImData im : contact.getImList()) {
			op.addIM(id, im.type, im.data, im.label, im.customProtocol, im.isPrimary);
		}
		for (ContactStruct.WebsiteData web : contact.getWebsiteList()) {
			op.addWebpage(id, web.type, web.data, web.label, web.isPrimary);
		}
		for (String note : contact.getNotes()) {
			op.addNote(id, note);
		}
		return true;
	}
}
