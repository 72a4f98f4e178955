package com.welrerio.richmessage.sn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceNumberTest {

    private static final Uri SN = Uri.parse("content://com.welrerio.richmessage.sn/sn");
    private static final String START_UP = "com.welrerio.richmessage.action.START_UP";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void startUpLoadsTheListAndNamesAListedNumber() throws Exception {
        mApp.sendBroadcast(new Intent(START_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // MmsApp's START_UP also starts other services
        Intent started = shadowOf(mApp).getNextStartedService();
        while (started != null && !ServiceNumberServer.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(mApp).getNextStartedService();
        }
        assertEquals(ServiceNumberServer.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(ServiceNumberServer.class, started).create();
        long end = System.currentTimeMillis() + 10000;
        while (count() < 5 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(5, count());

        assertEquals("Customer Service", SpecialNumberFunc.query(mApp, "10086"));
        assertNull(SpecialNumberFunc.query(mApp, "12345"));
        // types 1 and 5 are on the white list, the others not
        assertTrue(SpecialNumberFunc.existInwhileList(mApp, "10000"));
        assertFalse(SpecialNumberFunc.existInwhileList(mApp, "95588"));
    }

    @Test
    public void startUpLeavesAFilledTableAlone() {
        ContentValues values = new ContentValues();
        values.put("name", "Own Entry");
        values.put("number", "777");
        values.put("type", 1);
        mApp.getContentResolver().insert(SN, values);

        mApp.sendBroadcast(new Intent(START_UP));
        shadowOf(Looper.getMainLooper()).idle();
        // the quick search's services start on START_UP too
        for (Intent s; (s = shadowOf(mApp).getNextStartedService()) != null; ) {
            assertFalse(ServiceNumberServer.class.getName().equals(s.getComponent().getClassName()));
        }
    }

    private int count() {
        Cursor c = mApp.getContentResolver().query(SN, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
