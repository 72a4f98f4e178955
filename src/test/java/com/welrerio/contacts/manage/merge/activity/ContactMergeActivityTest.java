package com.welrerio.contacts.manage.merge.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.contacts.app.ApplicationGlobals;
import com.welrerio.contacts.manage.ContactManagementActivity;
import com.welrerio.contacts_plus.R;
import com.welrerio.host.AccountServer;

import host.contacts.ContactsFixture;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ContactMergeActivityTest {

    private AccountServer server;

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    @Test
    public void mergeNotificationLeadsToMergingTheDuplicates() throws Exception {
        server = new AccountServer();
        System.setProperty("welrerio.account.server", server.accountUrl());
        System.setProperty("welrerio.contact.server", server.contactUrl());
        ContentResolver cr = ContactsFixture.setUp();
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
        long a = ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "5551234567");
        long b = ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "5551234567");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        Intent fromNotification = ContactManagementActivity.notificationAction(context,
                ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE);
        ArrayList<String> found = new ArrayList<String>();
        found.add("[" + a + ", " + b + "]");
        fromNotification.putStringArrayListExtra("MergeList", found);
        ContactManagementActivity dashboard = Robolectric.buildActivity(ContactManagementActivity.class,
                fromNotification).setup().get();
        Intent merge = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(ContactMergeActivity.class.getName(), merge.getComponent().getClassName());

        ContactMergeActivity activity = Robolectric.buildActivity(ContactMergeActivity.class, merge).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.contacts_merge_item_list);
        assertEquals(1, list.getAdapter().getCount());
        CheckedTextView row = (CheckedTextView) list.getChildAt(0);
        assertTrue(row.isChecked());
        assertEquals("OK", ((TextView) activity.findViewById(R.id.submit_btn)).getText().toString());
        activity.findViewById(R.id.submit_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ContactsFixture.column(cr, RawContacts.CONTENT_URI, RawContacts._ID,
                RawContacts.DELETED + "=0").split(",").length);
    }
}
