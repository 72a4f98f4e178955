package com.welrerio.contacts.manage.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.welrerio.contacts.app.ApplicationGlobals;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactManagementServiceTest {
    private ContentResolver cr;
    private Context context;
    private NotificationManager nm;

    @Before
    public void setUp() {
        cr = ContactsFixture.setUp();
        context = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(AccountManager.get(context)).addAccount(new Account("me", "com.welrerio"));
        ContactManagementService.sNecessaryScanDelay = 0;
    }

    /** Runs the command as the system does and waits for the service's worker to finish. */
    private void run(String action) throws InterruptedException {
        Intent intent = new Intent(context, ContactManagementService.class).setAction(action);
        Robolectric.buildService(ContactManagementService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 3000 && ContactManagementService.isServiceBusy(context); i++) {
            Thread.sleep(10);
        }
        assertFalse(ContactManagementService.isServiceBusy(context));
    }

    @Test
    public void necessaryScanPostsTheMergeNotificationOncePerCoolDown() throws Exception {
        ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "555-123-4567");
        ContactsFixture.add(cr, "me", "com.welrerio", "Bob", "Stone", "5551234567");
        ContactsFixture.add(cr, "me", "com.welrerio", "Carl", "Ray", "9990000");

        run(ContactManagementService.ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE);
        Notification n = shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE);
        assertNotNull(n);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE, open.getIntExtra("from_nf_id", -1));
        assertEquals(1, open.getStringArrayListExtra("MergeList").size());

        nm.cancelAll();
        run(ContactManagementService.ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE);
        assertNull(shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_MERGE));
    }

    @Test
    public void importScanEndsAndOffersTheImportOfAnotherAccountsContacts() throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann", "com.example"));
        ContactsFixture.add(cr, "ann", "com.example", "Dan", "Hill", "4440000");

        run(ContactManagementService.ACTION_CONTACTS_MANAGE_IMPORT_ANALYZE);
        Notification n = shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT);
        assertEquals(ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT,
                shadowOf(n.contentIntent).getSavedIntent().getIntExtra("from_nf_id", -1));
    }
}
