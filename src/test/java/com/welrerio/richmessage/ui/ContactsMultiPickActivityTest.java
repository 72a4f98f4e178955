package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactInfoCache;
import com.welrerio.richmessage.data.ContactNameCache;
import com.welrerio.richmessage.ui.highlight.T9Header;
import com.welrerio.richmessage.util.ThemeManager;

import host.contacts.ContactsFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsMultiPickActivityTest {

    @Test
    public void listsTheContactsAndReturnsThePickedNumber() throws Exception {
        ContentResolver cr = ContactsFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        ThemeManager.getInstance().init(app);
        ContactNameCache.init(app);
        ContactInfoCache.init(app);
        Contact.init(app);
        // The quick-search index of three contacts, as the qsc service's inserters write it
        index(cr, 1, "Ann Lee", "13800138000", "ann lee");
        index(cr, 2, "Bob Wu", "13900000000", "bob wu");
        index(cr, 3, "\u5f20\u4f1f", "13700000000", "zhang wei");

        // As ShareImActivity asks for one recipient, its current one preselected
        Intent intent = new Intent("com.welrerio.richmessage.action.SINGLE_PICK_CONTACTS");
        intent.putExtra(ContactsMultiPickActivity.EXTRA_SELECTED, new String[] { "139-0000-0000" });
        intent.putExtra(ContactsMultiPickActivity.EXTRA_SINGLE_MODE, true);
        Activity activity = Robolectric.buildActivity(ContactsMultiPickActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        for (int i = 0; i < 500 && list.getCount() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, list.getCount());
        View zhang = list.getAdapter().getView(2, null, list);
        assertEquals("\u5f20\u4f1f", ((TextView) zhang.findViewById(R.id.name)).getText().toString());
        assertEquals("Z", ((TextView) zhang.findViewById(R.id.profile_title)).getText().toString());
        assertTrue(list.isItemChecked(1));

        list.performItemClick(zhang, 2, list.getItemIdAtPosition(2));
        shadowOf(activity).clickMenuItem(R.id.action_multi_delete);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[] { "13700000000" }, shadowOf(activity).getResultIntent()
                .getStringArrayExtra(ContactsMultiPickActivity.EXTRA_NUMBERS));
    }

    static void index(ContentResolver cr, long contactId, String name, String number,
            String sort) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", contactId);
        v.put("contact_id", contactId);
        v.put("name", name);
        v.put("number", number);
        v.put("version", 1);
        v.put("key", number);
        v.put("name_key", number);
        v.put("type", 1000);
        v.put("alphabet_sort", sort);
        cr.insert(Uri.withAppendedPath(T9Header.QSC_URI, "lookup"), v);
    }
}
