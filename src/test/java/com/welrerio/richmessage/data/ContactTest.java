package com.welrerio.richmessage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = ContactsFixture.setUp();
        ContactsFixture.add(mResolver, null, null, "Ann", "Lee", "13800138000");
        ContactsFixture.add(mResolver, null, null, "Bob", "Wu", "bob@example.com");
        // What MmsApp.onCreate does
        Application app = RuntimeEnvironment.getApplication();
        ContactNameCache.init(app);
        ContactInfoCache.init(app);
        Contact.init(app);
    }

    @Test
    public void getNamesASavedNumberAndGivesAnOtherNumberItself() {
        Contact ann = Contact.get("13800138000", true);
        assertEquals("Ann Lee", ann.getName());
        assertTrue(ann.existsInDatabase());
        assertNotNull(ann.getUri());

        Contact stranger = Contact.get("13900000000", true);
        assertEquals("13900000000", stranger.getName());
        assertFalse(stranger.existsInDatabase());
        assertFalse(stranger.isSavedInContactDB());
        assertNull(stranger.getUri());
    }

    @Test
    public void getByNumbersFormatsTheNamesOfSeveralAddresses() {
        ContactList list = ContactList.getByNumbers("138-0013-8000;13900000000,BOB@example.com",
                true, true, -1);
        assertEquals("Ann Lee,13900000000,Bob Wu", list.formatNames(","));
        assertEquals("13800138000", list.get(0).getNumber());
        assertTrue(list.get(2).isEmail());

        assertEquals("Ann Lee, 13900000000",
                ContactList.getByNumbers("13800138000,13900000000,bob@example.com", true, true, 2)
                        .formatNames(", "));
        assertEquals(0, ContactList.getByNumbers("", true, true, -1).size());
    }
}
