package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactInfoCache;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.data.ContactNameCache;
import com.welrerio.richmessage.util.ThemeManager;

import host.contacts.ContactsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactItemViewTest {

    @Test
    public void aBoundRowShowsTheContactAndFollowsItsRename() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        long raw = ContactsFixture.add(cr, null, null, "Ann", "Lee", "13512345678");
        Application app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app);
        ContactNameCache.init(app);
        ContactInfoCache.init(app);
        Contact.init(app);

        ContactItemView row = (ContactItemView) LayoutInflater.from(app)
                .inflate(R.layout.contact_mutipicker_item, null);
        row.init();
        // A number that no other test looks up, so its contact is new to the process-wide cache
        ContactList list = ContactList.getByNumbers("13512345678", false, false, 3);
        row.bindListeners(list);
        list.asyncUpdateContacts(false);
        awaitText(row.getName(), "Ann Lee");

        ContentValues name = new ContentValues();
        name.put(StructuredName.GIVEN_NAME, "Annie");
        cr.update(Data.CONTENT_URI, name, Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?",
                new String[] { String.valueOf(raw), StructuredName.CONTENT_ITEM_TYPE });
        awaitText(row.getName(), "Annie Lee");
    }

    /** Contacts are looked up on a worker thread, and the row posts its update to the main one. */
    static void awaitText(TextView view, String expected) throws InterruptedException {
        for (int i = 0; i < 500 && !expected.equals(view.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, view.getText().toString());
    }
}
