package com.welrerio.richmessage.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;

import host.contacts.ContactsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactSelfTest {

    @Test
    public void knowsTheNumbersOfTheProfileContact() {
        ContentResolver cr = ContactsFixture.setUp();
        ContactsFixture.add(cr, null, null, "Ann", "Lee", "13900000000");
        long me = ContentUris.parseId(cr.insert(Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues()));
        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, me);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "13800138000");
        cr.insert(Uri.withAppendedPath(Profile.CONTENT_URI, "data"), phone);

        ContactSelf.init(RuntimeEnvironment.getApplication());

        assertTrue(ContactSelf.isContactSelfNumber("138-0013-8000"));
        assertFalse(ContactSelf.isContactSelfNumber("13900000000"));
        assertFalse(ContactSelf.isContactSelfNumber(null));
    }
}
