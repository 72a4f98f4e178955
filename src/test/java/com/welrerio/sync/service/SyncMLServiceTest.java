package com.welrerio.sync.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.host.SyncMLServer;
import com.welrerio.sync.client.common.SyncDeviceContext;
import com.welrerio.sync.client.vdata.card.ContactOperator;
import com.welrerio.sync.provider.SyncMLDb;

import host.contacts.ContactsFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncMLServiceTest {
    private SyncMLServer server;
    private Application app;
    private ContentResolver cr;

    /** Signs ann in on the SyncML stand-in and starts the contacts part. */
    @Before
    public void setUp() throws Exception {
        server = new SyncMLServer("u1", "s1");
        app = RuntimeEnvironment.getApplication();
        cr = ContactsFixture.startSync(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs one two-way sync and returns "syncMode serverAdd serverDel serverModify" of its log row. */
    private String sync() throws Exception {
        Intent start = new Intent(app, SyncMLService.class).putExtra("oms.android.syncml.mode", 200)
                .putExtra("oms.android.syncml.items", new int[] { 0 });
        SyncMLService service = Robolectric.buildService(SyncMLService.class, start).create().get();
        ISyncMLService binder = ISyncMLService.Stub.asInterface(service.onBind(start));
        service.onStartCommand(start, 0, 1);
        for (int i = 0; i < 3000 && binder.getSyncStatus() != 0; i++) {
            Thread.sleep(10);
        }
        Cursor c = LocalSyncMLProvider.query(SyncMLDb.SyncLog.CONTENT_URI,
                new String[] { "syncMode", "serverAdd", "serverDel", "serverModify" }, null, null, null);
        c.moveToFirst();
        String row = c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3);
        c.close();
        LocalSyncMLProvider.close();
        return row;
    }

    @Test
    public void twoWaySendsOnlyChangesAndALostAnchorGivesASlowSync() throws Exception {
        ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Ann", "Lee", "5550001");
        long bob = ContactsFixture.add(cr, "ann@example.com", "com.welrerio", "Bob", "Stone", "5550002");

        assertEquals("200 2 0 0", sync());
        ContactOperator.batchDeleteWithNotSyncCaller(new long[] { bob }, 0, 1, cr);
        assertEquals("200 0 1 0", sync());
        assertEquals(1, server.size());
        assertEquals("", ContactsFixture.column(cr, RawContacts.CONTENT_URI, RawContacts._ID, "_id=" + bob));

        new SyncDeviceContext(app).setLastAnchor(0);
        assertEquals("201 0 0 1", sync());
    }

    @Test
    public void aServerContactKeepsItsJobTitleWhenTheTitleComesBeforeTheCompany() throws Exception {
        server.addContact("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Hill;Dan;;;\r\nTITLE:Engineer\r\nORG:Acme\r\nEND:VCARD\r\n");

        assertEquals("200 0 0 0", sync());
        String organization = Data.MIMETYPE + "='" + Organization.CONTENT_ITEM_TYPE + "'";
        assertEquals("Acme Engineer", ContactsFixture.column(cr, Data.CONTENT_URI, Organization.COMPANY, organization)
                + " " + ContactsFixture.column(cr, Data.CONTENT_URI, Organization.TITLE, organization));
    }
}
