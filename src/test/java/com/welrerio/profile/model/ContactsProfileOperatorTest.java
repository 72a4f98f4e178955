package com.welrerio.profile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import host.contacts.ContactsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsProfileOperatorTest {

    @Test
    public void ownCardIsWrittenReadReplacedAndDeletedAmongTheProfileContacts() {
        ContactsFixture.setUp();
        ContactsProfileOperator operator = new ContactsProfileOperator(RuntimeEnvironment.getApplication());
        ContactProfileStruct me = new ContactProfileStruct();
        me.setAccount("me", "com.welrerio");
        me.setGivenName("Max");
        me.addPhone(Phone.TYPE_MOBILE, "5550100", null, true);
        me.addOrganization(0, "Acme", null, null, true);
        long id = operator.add(me);

        assertTrue(ContactsContract.isProfileId(id));
        long[] mine = operator.getCurrentItems("me", "com.welrerio");
        assertEquals(1, mine.length);
        ContactProfileStruct card = (ContactProfileStruct) operator.load(mine[0]);
        assertEquals("Max", card.getDisplayName());
        assertEquals("5550100", card.getPhoneList().get(0).data);
        assertEquals("Acme", card.getOrganizationList().get(0).companyName);

        card.getPhoneList().get(0).data = "5550199";
        operator.update(id, card);
        assertEquals("5550199", ((ContactProfileStruct) operator.load(id)).getPhoneList().get(0).data);

        operator.delete(id);
        assertEquals(0, operator.getCurrentItems("me", "com.welrerio").length);
    }
}
