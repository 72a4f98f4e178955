/*
 * Decides whether a group of duplicate contacts are identical in every compared field. It also
 * makes each subclass that builds a row view require a host activity that implements
 * FlashListViewListener. isAllFieldsSame takes the group's first contact as the reference and
 * compares each contact against it, using the two private helpers to look up individual emails and
 * phones.
 */
package com.welrerio.contacts.manage.merge.activity;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.welrerio.common.util.BLog;
import com.welrerio.contacts.manage.merge.Contact;
import com.welrerio.contacts.manage.merge.DuplicatedContacts;
import com.welrerio.contacts.manage.merge.Utils;
import com.welrerio.sync.client.vdata.card.ContactStruct;
import com.welrerio.sync.client.vdata.card.ContactStruct.EmailData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhoneData;
import com.welrerio.sync.client.vdata.card.ContactStruct.PhotoData;

import java.util.Arrays;
import java.util.List;

public abstract class AdapterItem {

    /**
     * This only checks the activity: neither argument is stored, and an activity that does not
     * implement the listener makes construction fail with ClassCastException.
     */
    public AdapterItem(Activity activity, DuplicatedContacts content) {
    	if (!(activity instanceof FlashListViewListener)) {
    		throw new ClassCastException(activity.toString() + " must implement FlashListViewListener");
    	}
    }

    public interface FlashListViewListener{
    	public void flash();
    }

	public abstract View instanceItemView();

	private static boolean containEmail(List<EmailData> list, EmailData emailData) {
		String email = emailData.data;
		boolean contain = false;

		for (EmailData data : list) {
			if (email.equalsIgnoreCase(data.data)) {
				contain = true;
				break;
			}
		}

		return contain;
	}

	/**
	 * Both sides are trimmed and passed through Utils.getSortValue with 8 before a
	 * case-insensitive comparison, so numbers match on that derived value rather than on the raw
	 * string.
	 */
	private static boolean containPhone(List<PhoneData> list, PhoneData phoneData) {
		String phoneNum = phoneData.data.trim();
		phoneNum = Utils.getSortValue(phoneNum, 8);

		boolean contain = false;
		for (PhoneData data : list) {
			String phoneNumTmp = Utils.getSortValue(data.data.trim(), 8);

			if (phoneNum.equalsIgnoreCase(phoneNumTmp)) {
				contain = true;
				break;
			}
		}

		return contain;
	}

	/**
	 * The duplicated list must hold at least one contact, because the first one is read as the
	 * reference; the first loop pass compares that reference with itself.
	 */
	public static boolean isAllFieldsSame(DuplicatedContacts dupContacts) {
		List<Contact> list = dupContacts.getDuplicatedList();
		ContactStruct entry = list.get(0).getContactStruct();

		boolean isSame = false;

		boolean sameEmail = false;
		boolean samePhone = false;
		boolean samePhoto = false;
		boolean sameBirthday = false;
		boolean sameDisplayName = false;


		for(Contact itemContact : list){
			isSame = false;
			ContactStruct data = itemContact.getContactStruct();
			// Only the combined count of emails plus phones must match, so 2 emails and 1 phone
			// against 1 email and 2 phones passes here and is left to the lookups below.
			if(data.getEmailList().size() + data.getPhoneList().size() != entry.getEmailList().size() + entry.getPhoneList().size()){
				isSame = false;
				break;
			}

			//Check Email
			sameEmail = true;
			List<EmailData> myEmails = entry.getEmailList();
			List<EmailData> emails = data.getEmailList();
			// Containment is checked in one direction only: with reference emails {a, b} and {a,
			// a} here, the counts match and each email is found, so the emails count as the same.
			for (EmailData email : emails) {
				if (!containEmail(myEmails, email)) {
					isSame = false;
					sameEmail = false;
					break;
				}
			}

			//Check Phone
			samePhone = true;
			List<PhoneData> myPhones = entry.getPhoneList();
			List<PhoneData> phones = data.getPhoneList();
			for (PhoneData phone : phones) {
				if (!containPhone(myPhones, phone)) {
					isSame = false;
					samePhone = false;
					break;
				}
			}

			//samePhoto
			samePhoto = false;
			// Photos match when both lists are empty, or when both are non-empty and their first
			// photos hold equal bytes; one empty and one non-empty counts as different.
			List<PhotoData> photos = entry.getPhotoList();
			List<PhotoData> photosTemp = data.getPhotoList();
			if (photos.isEmpty()) {
				if (photosTemp.isEmpty()) {
					samePhoto = true;
				}
			} else {
				if (!photosTemp.isEmpty()) {
					PhotoData photo = photos.get(0);
					PhotoData photoTemp = photosTemp.get(0);
					samePhoto = Arrays.equals(photo.photoBytes, photoTemp.photoBytes);
				}
			}

			sameBirthday = false;
			String birthday = entry.getBirthday();
			String birthdayTemp = data.getBirthday();
			if (!TextUtils.isEmpty(birthday)) {
				if (!TextUtils.isEmpty(birthdayTemp)) {
					sameBirthday = birthday.equals(birthdayTemp);
				}
			}else{
				if (TextUtils.isEmpty(birthdayTemp)) {
					sameBirthday = true;
				}
			}

			sameDisplayName = false;
			if (samePhoto) {
				if (sameEmail) {
					if(samePhone){
						sameDisplayName = true;

						String displayName = entry.getDisplayName();
						String displayNameTemp = data.getDisplayName();
						// The name comparison runs only when photo, email and phone all match, and
						// if either name is empty the names are not compared, so the contact still
						// counts as matching on name.
						if(!TextUtils.isEmpty(displayName) && !TextUtils.isEmpty(displayNameTemp)){
							if(Utils.formatDisplayName(displayNameTemp).equals(Utils.formatDisplayName(displayName))){
								sameDisplayName = true;
							}else{
								sameDisplayName = false;
							}
						}
					}
				}
			}

			// The first contact that fails ends the loop with false, so the method returns true
			// only when every contact passes.
			if(sameDisplayName && sameBirthday){
				isSame = true;
				continue;
			}else{
				isSame = false;
				break;
			}
		}

		if(isSame){
			BLog.d("AdapterItem", "Contact :" + dupContacts.getDuplicatedList().get(0).getDisplayName() + " is all the same .");
			return true;
		}else{
			return false;
		}
	}
}
