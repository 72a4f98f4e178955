package com.welrerio.richmessage.data;

import android.graphics.drawable.Drawable;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The contacts of the recipients of a message or thread, in the order of their addresses.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    /**
     * The contacts of a list of addresses separated by ',' or ';'. canBlock looks each address up
     * now (see Contact.get); replaceNumber takes a phone number without its separators ("138-0013
     * 8000" becomes "13800138000"); limit bounds the count of contacts, -1 for all.
     */
    public static ContactList getByNumbers(String numbers, boolean canBlock,
            boolean replaceNumber, int limit) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(numbers)) {
            return list;
        }
        for (String number : numbers.split("[,;]")) {
            if (limit >= 0 && list.size() >= limit) {
                break;
            }
            number = number.trim();
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            if (replaceNumber && !Telephony.Mms.isEmailAddress(number)) {
                number = PhoneNumberUtils.stripSeparators(number);
            }
            Contact contact = Contact.get(number, canBlock);
            if (!list.contains(contact)) {
                list.add(contact);
            }
        }
        return list;
    }

    /** The names (or addresses) of the contacts joined by separator. */
    public String formatNames(String separator) {
        StringBuilder sb = new StringBuilder();
        for (Contact c : this) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(c.getName());
        }
        return sb.toString();
    }

    /** The photo of the one contact of the list, or defaultValue (also for several contacts). */
    public Drawable getAvatar(Drawable defaultValue) {
        return size() == 1 ? get(0).getAvatar(defaultValue) : defaultValue;
    }

    /** Looks up the contacts on the worker thread; their listeners hear of what changed. */
    public void asyncUpdateContacts(boolean force) {
        for (Contact c : this) {
            c.asyncUpdate(force);
        }
    }

    public void addListeners(Contact.UpdateListener l) {
        for (Contact c : this) {
            c.addListener(l);
        }
    }

    public void removeListeners(Contact.UpdateListener l) {
        for (Contact c : this) {
            c.removeListener(l);
        }
    }
}
