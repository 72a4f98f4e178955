package com.welrerio.contacts.manage.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.contacts_plus.R;
import com.welrerio.host.SyncMLServer;
import com.welrerio.sync.service.ISyncMLService;
import com.welrerio.sync.service.SyncMLService;

import host.contacts.ContactsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncMainActivityTest {
    private SyncMLServer server;
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        server = new SyncMLServer("u1", "s1");
        app = RuntimeEnvironment.getApplication();
        cr = ContactsFixture.startSync(server);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    /** The sync service, created and bound to the app as the system would bind it. */
    public static SyncMLService bindSyncService(Application app) {
        SyncMLService service = Robolectric.buildService(SyncMLService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SyncMLService.class),
                service.onBind(null));
        return service;
    }

    /** Runs the sync that the last tap started and delivers its callbacks on the main thread. */
    public static void runStartedSync(Application app, SyncMLService service) throws Exception {
        ISyncMLService binder = ISyncMLService.Stub.asInterface(service.onBind(null));
        Intent start;
        while ((start = shadowOf(app).getNextStartedService()) != null
                && !SyncMLService.class.getName().equals(start.getComponent().getClassName())) {
        }
        service.onStartCommand(start, 0, 1);
        for (int i = 0; i < 3000 && binder.getSyncStatus() != 0; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps sync and runs the sync the screen asked for, as the system would run and bind the service. */
    private void sync(SyncMainActivity activity) throws Exception {
        SyncMLService service = bindSyncService(app);
        activity.findViewById(R.id.sync_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runStartedSync(app, service);
    }

    @Test
    public void syncExchangesContactsWithTheServerAndShowsTheResult() throws Exception {
        long ann = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        server.addContact("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hill;Dan;;;\r\nTEL;CELL:4440000\r\nEND:VCARD\r\n");

        sync(Robolectric.buildActivity(SyncMainActivity.class).setup().get());

        assertTrue(server.contactOf(String.valueOf(ann)).contains("N:Lee;Ann;"));
        assertEquals("Dan", ContactsFixture.column(cr, RawContacts.CONTENT_URI, "display_name",
                RawContacts.SOURCE_ID + "='s1'").split(" ")[0]);
        assertEquals(0, ContactsHelper.getChangedContactsCount(app));

        SyncMainActivity again = Robolectric.buildActivity(SyncMainActivity.class).setup().get();
        assertEquals("Phone: 1 added ; Server: 1 added ",
                ((TextView) again.findViewById(R.id.last_sync_content_text)).getText().toString());
        String time = ((TextView) again.findViewById(R.id.last_sync_time_text)).getText().toString();
        assertFalse(time, time.equals(app.getString(R.string.last_sync_none)));
    }

    @Test
    public void aRefusedSyncSaysSo() throws Exception {
        Account account = AccountManager.get(app).getAccountsByType("com.welrerio")[0];
        AccountManager.get(app).setUserData(account, "welrerio_session", "expired");

        sync(Robolectric.buildActivity(SyncMainActivity.class).setup().get());

        assertEquals(app.getString(R.string.sync_item_status_sync_error), ShadowToast.getTextOfLatestToast());
    }
}
