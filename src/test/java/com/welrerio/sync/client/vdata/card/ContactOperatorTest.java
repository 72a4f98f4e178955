package com.welrerio.sync.client.vdata.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactOperatorTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        cr = ContactsFixture.setUp();
    }

    @Test
    public void readsAContactAndWritesItBackAsANewRawContact() {
        long id = ContactsFixture.add(cr, "ann@mail.example", "com.google", "Ann", "Lee",
                "5550001", "5550002", "ann@mail.example");

        ContactStruct ann = ContactOperator.load(id, cr);
        assertEquals("Ann Lee", ann.getDisplayName());
        assertEquals("Lee", ann.getLastName());
        assertEquals(2, ann.getPhoneList().size());
        assertEquals(Phone.TYPE_MOBILE, ann.getPhoneList().get(0).type);
        assertEquals("ann@mail.example", ann.getEmailList().get(0).data);

        long copyId = ContactOperator.addWithNotSyncCaller(ann, cr);
        assertNotEquals(id, copyId);
        ContactStruct copy = ContactOperator.load(copyId, cr);
        assertEquals("Ann Lee", copy.getDisplayName());
        assertEquals(ann.getPhoneList(), copy.getPhoneList());
        assertEquals(ann.getEmailList(), copy.getEmailList());
        assertEquals("com.google", copy.getAccountType());
        assertEquals("1", ContactsFixture.column(cr, RawContacts.CONTENT_URI, RawContacts.DIRTY,
                "_id=" + copyId));
    }

    @Test
    public void updateReplacesTheDataRowsAndDeleteMarksAccountContactsDeleted() {
        long id = ContactsFixture.add(cr, "a", "com.google", "Ann", "Lee", "5550001", "5550002");
        ContactStruct ann = ContactOperator.load(id, cr);
        ann.getPhoneList().remove(0);
        ann.setFirstName("Anna");
        ann.setDisplayName(null);
        ContactOperator.updateWithNotSyncCaller(id, ann, cr);

        ContactStruct updated = ContactOperator.load(id, cr);
        assertEquals("Anna Lee", updated.getDisplayName());
        assertEquals(1, updated.getPhoneList().size());
        assertEquals("5550002", updated.getPhoneList().get(0).data);

        long local = ContactsFixture.add(cr, null, null, "Bo", "Ma");
        ContactOperator.batchDeleteWithNotSyncCaller(new long[] { id, local }, 0, 2, cr);
        assertEquals("1", ContactsFixture.column(cr, RawContacts.CONTENT_URI, RawContacts.DELETED,
                "_id=" + id));
        assertNull(ContactOperator.load(local, cr));
    }
}
