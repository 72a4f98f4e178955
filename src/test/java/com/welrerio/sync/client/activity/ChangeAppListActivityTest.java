package com.welrerio.sync.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import com.welrerio.contacts.manage.sync.SyncMainActivityTest;
import com.welrerio.contacts_plus.R;
import com.welrerio.host.SyncMLServer;
import com.welrerio.sync.service.SyncMLService;

import host.contacts.ContactsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangeAppListActivityTest {
    private SyncMLServer server;
    private Application app;
    private ContentResolver cr;

    @Before
    public void setUp() throws Exception {
        server = new SyncMLServer("u1", "s1");
        System.setProperty("welrerio.webagent.server", server.webAgentUrl());
        app = RuntimeEnvironment.getApplication();
        cr = ContactsFixture.startSync(server);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        server.stop();
    }

    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.contact_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.contact_change_summary)).getText()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void changeListCountsLocalAndServerChangesAndItsSyncSendsThem() throws Exception {
        long ann = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        long bob = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Bob", "Stone", "5550002");
        server.addContact("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hill;Dan;;;\r\nTEL;CELL:4440000\r\nEND:VCARD\r\n");
        SyncMLService service = SyncMainActivityTest.bindSyncService(app);

        ChangeAppListActivity changes = Robolectric.buildActivity(ChangeAppListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changes.findViewById(R.id.sync_btn).isEnabled());
        ListView apps = changes.getListView();
        View contacts = apps.getAdapter().getView(0, null, apps);
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.show_change).getVisibility());
        contacts.findViewById(R.id.show_detail).performClick();

        ContactSyncPreviewActivity preview = Robolectric.buildActivity(ContactSyncPreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LeeAnn 5550001; StoneBob 5550002; HillDan 4440000;", rows(preview.getListView()));

        preview.findViewById(R.id.sync_btn).performClick();
        SyncMainActivityTest.runStartedSync(app, service);

        assertTrue(server.contactOf(String.valueOf(ann)).contains("N:Lee;Ann;"));
        assertTrue(server.contactOf(String.valueOf(bob)).contains("N:Stone;Bob;"));
        assertEquals("Dan", ContactsFixture.column(cr, RawContacts.CONTENT_URI, "display_name",
                RawContacts.SOURCE_ID + "='s1'").split(" ")[0]);
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());

        ChangeAppListActivity again = Robolectric.buildActivity(ChangeAppListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.findViewById(R.id.sync_btn).isEnabled());
    }

    @Test
    public void changeListSyncAndItsChangeCheckOnAnotherThreadEndWithTheListAfterTheSync() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        List<Future<?>> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(r -> tasks.add(pool.submit(r)));
        ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Bob", "Stone", "5550002");
        SyncMLService service = SyncMainActivityTest.bindSyncService(app);
        try {
            ChangeAppListActivity changes = Robolectric.buildActivity(ChangeAppListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // The race between the check's task and syncEnd's own check is lost now and then: a few syncs.
            for (int round = 0; ; round++) {
                for (int i = 0; i < tasks.size(); i++) {
                    tasks.get(i).get(30, TimeUnit.SECONDS);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (round == 5) {
                    break;
                }
                changes.findViewById(R.id.sync_btn).performClick();
                SyncMainActivityTest.runStartedSync(app, service);
            }

            ListView apps = changes.getListView();
            View contacts = apps.getAdapter().getView(apps.getHeaderViewsCount(), null, apps);
            assertEquals(View.GONE, contacts.findViewById(R.id.show_change).getVisibility());
            assertFalse(((TextView) contacts.findViewById(R.id.sync_summary)).getText().toString()
                    .endsWith(app.getString(R.string.last_sync_none)));
            assertFalse(changes.findViewById(R.id.sync_btn).isEnabled());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void previewListsItsRowsWhenAServerDeleteComesWithoutItsContact() throws Exception {
        ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        agent.createContext("/", ex -> {
            byte[] body = "{\"action\":\"query_change_detail\",\"data\":{\"added\":[],\"updated\":[],\"deleted\":[{\"mapping_id\":\"0:77\"}]}}"
                    .getBytes("UTF-8");
            boolean detail = ex.getRequestURI().getQuery().contains("action=query_change_detail");
            ex.sendResponseHeaders(detail ? 200 : 404, detail ? body.length : -1);
            if (detail) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        agent.start();
        System.setProperty("welrerio.webagent.server", "http://127.0.0.1:" + agent.getAddress().getPort());
        try {
            ContactSyncPreviewActivity preview = Robolectric.buildActivity(ContactSyncPreviewActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("LeeAnn 5550001;", rows(preview.getListView()));
        } finally {
            agent.stop(0);
        }
    }

    /** A preview that was closed hears no later sync of the list. */
    @Test
    public void aClosedPreviewHearsNoLaterSync() throws Exception {
        ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        SyncMLService service = SyncMainActivityTest.bindSyncService(app);
        ChangeAppListActivity changes = Robolectric.buildActivity(ChangeAppListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView apps = changes.getListView();
        apps.getAdapter().getView(0, null, apps).findViewById(R.id.show_detail).performClick();
        ActivityController<ContactSyncPreviewActivity> preview = Robolectric.buildActivity(
                ContactSyncPreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        preview.pause().stop().destroy();

        changes.findViewById(R.id.sync_btn).performClick();
        SyncMainActivityTest.runStartedSync(app, service);

        assertFalse(ShadowToast.showedToast(app.getString(R.string.change_request_sync_complete)));
    }
}
