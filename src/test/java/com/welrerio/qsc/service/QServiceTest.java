package com.welrerio.qsc.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.qsc.provider.QDatabaseHelper;
import com.welrerio.qsc.provider.QProvider;
import com.welrerio.richmessage.ui.highlight.T9Header;

import com.welrerio.host.TelephonyProvider;

import host.contacts.ContactsFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class QServiceTest {

    private static final String CONTACTS_DB =
            "/data/data/com.android.providers.contacts/databases/contacts2.db$raw_contacts$";

    private Application mApp;
    private ContentResolver mCr;
    private final Map<Class<?>, ServiceController<? extends Service>> mServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();

    @Before
    public void setUp() throws Exception {
        // the index, its helper and the services' singletons outlive a test: start each afresh
        reset(QService.class, "sMe");
        reset(SettingMgr.class, "sMe");
        reset(QDatabaseHelper.class, "sSingleton");
        Robolectric.setupContentProvider(QProvider.class, T9Header.QSC_AUTHORITY);
        mCr = ContactsFixture.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startUpFillsTheIndexFromTheContacts() throws Exception {
        ContactsFixture.add(mCr, null, null, "\u5f20\u4e09", null, "13800138000");
        ContactsFixture.add(mCr, null, null, "John", "Smith", "5550100", "john@example.com");

        broadcast(new Intent("com.welrerio.richmessage.action.START_UP"));
        startService(QService.class);
        // the first full sync is due an hour after the service starts
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        // each contact's T9 rows are written after its other rows
        assertEquals("John Smith", waitFor("John Smith", numberKey("76484")));
        assertEquals("\u5f20\u4e09", waitFor("\u5f20\u4e09", numberKey("94264726")));
        assertEquals("\u5f20\u4e09", firstName(numberKey("97")));
        assertEquals("\u5f20\u4e09", firstName(T9Header.buildNameSearchUri("zhangs")));
        assertEquals("\u5f20\u4e09", firstName(T9Header.buildNameSearchUri("\u5f20")));
        assertEquals("\u5f20\u4e09", firstName(T9Header.buildNameSearchUri("0013")));
        assertEquals("John Smith", firstName(T9Header.buildNameSearchUri("js")));
    }

    @Test
    public void aChangedContactReachesTheIndex() throws Exception {
        long id = ContactsFixture.add(mCr, null, null, "Ann", "Lee", "13512345678");
        // as the data monitor tells of a new raw contact
        broadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE")
                .putExtra("value", CONTACTS_DB + id + "-18$23"));
        startService(QService.class);
        assertEquals("Ann Lee", waitFor("Ann Lee", T9Header.buildNameSearchUri("annl")));

        ContentValues name = new ContentValues();
        name.put("data2", "Amy");
        mCr.update(Data.CONTENT_URI, name, "raw_contact_id=" + id + " AND mimetype='"
                + "vnd.android.cursor.item/name'", null);
        broadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE")
                .putExtra("value", CONTACTS_DB + id + "-23$23"));
        startService(QService.class);
        assertEquals("Amy Lee", waitFor("Amy Lee", T9Header.buildNameSearchUri("amyl")));
        assertEquals(null, firstName(T9Header.buildNameSearchUri("annl")));

        mCr.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
        broadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE")
                .putExtra("value", CONTACTS_DB + id + "-9$23"));
        startService(QService.class);
        assertEquals(null, waitFor(null, T9Header.buildNameSearchUri("amyl")));
    }

    @Test
    public void changesWaitForTheEndOfABatchSync() throws Exception {
        broadcast(new Intent("art.sync.BATCH_DATA_ACTION_BEGIN"));
        startService(QService.class);
        long id = ContactsFixture.add(mCr, null, null, "Ann", "Lee", "13512345678");
        broadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE")
                .putExtra("value", CONTACTS_DB + id + "-18$23"));
        startService(QService.class);
        Thread.sleep(1000);
        assertEquals(null, firstName(T9Header.buildNameSearchUri("annl")));

        broadcast(new Intent("art.sync.BATCH_DATA_ACTION_END"));
        startService(QService.class);
        assertEquals("Ann Lee", waitFor("Ann Lee", T9Header.buildNameSearchUri("annl")));
    }

    @Test
    public void aCallRaisesTheCalledContactInTheList() throws Exception {
        long ann = ContactsFixture.add(mCr, null, null, "Ann", "Lee", "13500000001");
        long amy = ContactsFixture.add(mCr, null, null, "Amy", "Lin", "13500000002");
        broadcast(new Intent("com.welrerio.richmessage.SQLITE_CHANGE")
                .putExtra("value", CONTACTS_DB + ann + "-18;" + amy + "-18$23"));
        startService(QService.class);
        waitFor("Ann Lee", T9Header.buildNameSearchUri("annl"));
        waitFor("Amy Lin", T9Header.buildNameSearchUri("amyl"));
        assertEquals("Amy Lin=0, Ann Lee=0", callWeights(numberKey("2")));

        // as the data monitor tells of a call to Ann
        broadcast(new Intent("com.welrerio.richmessage.contacts.weight").putExtra("value",
                "calls$13500000001$" + System.currentTimeMillis() + "$7$0"));
        startService(WService.class);
        String weighed = null;
        for (int i = 0; i < 600 && (weighed = callWeights(numberKey("2"))).contains("Ann Lee=0"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(weighed, weighed.matches("Amy Lin=0, Ann Lee=[1-9][0-9]*"));
    }

    @Test
    public void anMmsWeighsTheRecipientOfItsThread() throws Exception {
        TelephonyProvider.install();
        long ann = ContactsFixture.add(mCr, null, null, "Ann", "Lee", "13500000001");
        Cursor t = mCr.query(Uri.parse("content://mms-sms/threadID?recipient=13500000001"),
                null, null, null, null);
        t.moveToFirst();
        long thread = t.getLong(0);
        t.close();

        // as the data monitor tells of MMS 99 in that thread
        broadcast(new Intent("com.welrerio.richmessage.contacts.weight").putExtra("value",
                "pdu$null$" + System.currentTimeMillis() + "$99$" + thread));
        startService(WService.class);
        Uri rawWeight = Uri.withAppendedPath(QProvider.Q_URI, "raw_weight");
        String weighed = "";
        for (int i = 0; i < 600 && weighed.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Cursor c = mCr.query(rawWeight, new String[] { "person_id", "type" }, null, null, null);
            weighed = c.moveToFirst() ? c.getLong(0) + " " + c.getInt(1) : "";
            c.close();
        }
        assertEquals(ann + " " + WeightInfo.MMS_TYPE, weighed);
    }

    /** The names found, in name order, each with the call weight that orders a dialler's list. */
    private String callWeights(Uri uri) {
        TreeMap<String, Integer> weights = new TreeMap<String, Integer>();
        Cursor c = mCr.query(uri, new String[] { "name", "call_weight" }, null, null, null);
        while (c.moveToNext()) {
            weights.put(c.getString(0), c.getInt(1));
        }
        c.close();
        return weights.toString().replaceAll("[{}]", "");
    }

    private Uri numberKey(String digits) {
        int mode = T9Header.addLimit(T9Header.PARTIAL_NAME_BIT | T9Header.FULL_NAME_BIT
                | T9Header.NUMBER_BIT, 20);
        return Uri.withAppendedPath(T9Header.QSC_URI, T9Header.NUMBER_KEY + "/" + digits + "/"
                + T9Header.MODE + "/" + mode + "/s/0");
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the last start of the class that a receiver asked for to its one running service. */
    private void startService(Class<? extends Service> cls) {
        Intent started = null;
        Intent next;
        while ((next = shadowOf(mApp).getNextStartedService()) != null) {
            if (cls.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertTrue(cls.getSimpleName() + " started", started != null);
        ServiceController<? extends Service> running = mServices.get(cls);
        if (running == null) {
            mServices.put(cls, Robolectric.buildService(cls, started).create().startCommand(0, 1));
        } else {
            running.withIntent(started).startCommand(0, 1);
        }
    }

    private String firstName(Uri uri) {
        Cursor c = mCr.query(uri, new String[] { "name" }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /** The first name found, once the services' background work has made it the expected one. */
    private String waitFor(String expected, Uri uri) throws InterruptedException {
        String name = null;
        for (int i = 0; i < 600; i++) {
            name = firstName(uri);
            if (Objects.equals(expected, name)) {
                return name;
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return name;
    }

    private static void reset(Class<?> cls, String field) throws Exception {
        Field f = cls.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }
}
