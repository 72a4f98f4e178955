package com.welrerio.contacts.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welrerio.contacts.manage.ContactManagementActivity;
import com.welrerio.contacts.manage.merge.ContactManagementService;

import host.contacts.ContactsFixture;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsAppTest {

    @Test
    public void changedContactLeadsToNeedSyncAndImportNotificationsAfterTheDelay() {
        ContentResolver cr = ContactsFixture.setUp();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("me", "com.welrerio"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_alert_enabled", true).commit();

        shadowOf(AccountManager.get(app)).addAccount(new Account("ann", "com.example"));
        ContactsFixture.add(cr, "ann", "com.example", "Dan", "Hill", "4440000");
        // the services MmsApp started at its start are not this test's
        while (shadowOf(app).getNextStartedService() != null) {
        }
        new ContactsApp().onCreate(app);
        assertEquals(ContactManagementService.ACTION_CONTACTS_MANAGE_NECESSARY_ANALYZE,
                shadowOf(app).getNextStartedService().getAction());
        assertEquals(ContactManagementService.ACTION_CONTACTS_MANAGE_IMPORT_ANALYZE,
                shadowOf(app).getNextStartedService().getAction());

        ContactsFixture.add(cr, "me", "com.welrerio", "Ann", "Lee", "5550001");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        shadowOf(ContactsObserver.sWorker.getLooper()).idle();
        assertNull(shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_SYNC));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(ContactsObserver.sWorker.getLooper()).idle();
        Notification n = shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_SYNC);
        assertNotNull(n);
        assertEquals("1 contacts not synced", shadowOf(n).getContentTitle().toString());
        assertEquals(ContactManagementActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // the same check offers to import the other account's contacts
        Notification importOffer = shadowOf(nm).getNotification(ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT);
        assertEquals(ApplicationGlobals.NOTIFICATION_ID_NEED_IMPORT,
                shadowOf(importOffer.contentIntent).getSavedIntent().getIntExtra("from_nf_id", -1));
    }
}
