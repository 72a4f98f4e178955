/*
 * Wraps one ContactStruct with its raw contact id and a selection flag that starts out true. The
 * getters turn the struct's lists into simple values for display: newline-terminated strings for
 * phones and emails, the first photo's bytes, and an empty string in place of a missing birthday.
 * replaceNameWith overwrites this struct's name fields with another contact's and leaves its other
 * data alone.
 */
package com.welrerio.contacts.manage.merge;

import android.text.TextUtils;

import com.welrerio.sync.client.vdata.card.ContactStruct;

import java.util.Iterator;
import java.util.List;

public class Contact {
    private ContactStruct contactStruct;

    private boolean mSelected;

    private long rawContactId;

    public Contact(ContactStruct contactStruct, long rawContactId) {
        this.contactStruct = contactStruct;
        this.rawContactId = rawContactId;
        // Every new Contact starts selected; setSelected is the only way to clear the flag.
        mSelected = true;
    }

    public String getBirthday() {
        String birthday = contactStruct.getBirthday();
        // Null and empty both come back as "", so callers never get null from this getter.
        return TextUtils.isEmpty(birthday) ? "" : birthday;
    }

    public ContactStruct getContactStruct() {
        return contactStruct;
    }

    public String getDisplayName() {
        return contactStruct.getDisplayName();
    }

    public String getEmailInformation() {
        String emailSet = "";
        List<ContactStruct.EmailData> sourceList = contactStruct.getEmailList();
        if (sourceList != null) {
            Iterator<ContactStruct.EmailData> it = sourceList.iterator();
            while (it.hasNext()) {
                ContactStruct.EmailData data = it.next();
                // Each entry is followed by a line break, so two addresses give "a@x\nb@y\n"; a
                // null list gives "".
                emailSet += data.data + "\n";
            }
        }
        return emailSet;
    }

    public String getPhoneInformation() {
        String phoneSet = "";
        // Built the same way as the email string: one line per number, each ending in a newline.
        List<ContactStruct.PhoneData> sourceList = contactStruct.getPhoneList();
        if (sourceList != null) {
            Iterator<ContactStruct.PhoneData> it = sourceList.iterator();
            while (it.hasNext()) {
                ContactStruct.PhoneData data = it.next();
                phoneSet += data.data + "\n";
            }
        }
        return phoneSet;
    }

    public byte[] getPhotoByte() {
        List<ContactStruct.PhotoData> photoList = contactStruct.getPhotoList();
        // Only the first photo is used; with a null or empty list an empty array is returned
        // instead of null.
        if (photoList != null && photoList.size() > 0) {
            ContactStruct.PhotoData photoData = photoList.get(0);
            return photoData.photoBytes;
        }
        return new byte[0];
    }

    public long getRawContactId() {
        return rawContactId;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public boolean isSocial() {
        // Counts as social only when a non-empty Welrerio uid is present.
        return !TextUtils.isEmpty(contactStruct.getWelrerioUid());
    }

    /**
     * Changes the struct held here in place by copying each name part from the other contact; the
     * other contact is not changed, and phones, emails, photos and birthday stay as they were.
     */
    public void replaceNameWith(Contact contact) {
        ContactStruct cs = contact.getContactStruct();
        contactStruct.setDisplayName(cs.getDisplayName());
        contactStruct.setMiddleName(cs.getMiddleName());
        contactStruct.setPhoneticLastName(cs.getPhoneticLastName());
        contactStruct.setPhoneticFirstName(cs.getPhoneticFirstName());
        contactStruct.setPhoneticMiddleName(cs.getPhoneticMiddleName());
        contactStruct.setLastName(cs.getLastName());
        contactStruct.setFirstName(cs.getFirstName());
        contactStruct.setPrefix(cs.getPrefix());
        contactStruct.setSuffix(cs.getSuffix());
    }

    public void setContactStruct(ContactStruct contactStruct) {
        this.contactStruct = contactStruct;
    }

    public void setRawContactId(long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

}
