package com.welrerio.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.SyncDataManagerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonitorReceiverTest {

    private static final Uri SMS = Uri.parse("content://sms");

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        SyncDataManagerTest.dropMonitor();
        TelephonyProvider.install();
        mApp = RuntimeEnvironment.getApplication();
        // the app's store outlives a test: an earlier test's IMs, which this monitor would log, go
        MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase().delete("im", null, null);
        // MmsApp's SyncDataManager takes the message change log as it is written; it is paused
        // so that the tests read the log themselves
        mApp.sendBroadcast(new Intent("com.welrerio.richmessage.stop_sync_data"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // the monitor thread must be idle before the next test replaces the singletons
        waitUntil(() -> queue().isEmpty());
    }

    @Test
    public void startUpStartsMonitorAndRegistersObservers() {
        mApp.sendBroadcast(new Intent("com.welrerio.richmessage.action.START_UP"));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(shadowOf(mApp.getContentResolver()).getContentObservers(SMS).isEmpty());
        assertFalse(shadowOf(mApp.getContentResolver())
                .getContentObservers(Uri.parse("content://mms-sms")).isEmpty());
    }

    @Test
    public void insertedSmsIsLoggedAsInsert() throws Exception {
        startAndSettle();

        Uri row = mApp.getContentResolver().insert(SMS, sms(0));
        List<String> log = waitForLog(1);

        assertEquals(row + " 18", log.get(0));
    }

    @Test
    public void changedAndDeletedSmsAreLoggedAsUpdateAndDelete() throws Exception {
        Uri row = mApp.getContentResolver().insert(SMS, sms(0));
        startAndSettle();
        // the first start recrawls: every existing row is logged as an insert
        List<String> log = waitForLog(1);
        int n = log.size();
        assertEquals(row + " 18", log.get(n - 1));

        mApp.getContentResolver().update(row, sms(1), null, null);
        assertEquals(row + " 23", waitForLog(n + 1).get(n));

        mApp.getContentResolver().delete(row, null, null);
        assertEquals(row + " 9", waitForLog(n + 2).get(n + 1));
    }

    @Test
    public void messageRecrawlLogsExistingSmsAgain() throws Exception {
        Uri row = mApp.getContentResolver().insert(SMS, sms(0));
        startAndSettle();
        waitForLog(1);
        mApp.getContentResolver().delete(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI, null, null);

        // as MessageUtils.syncDbByDatamonitor sends it
        Intent recrawl = new Intent(MonitorReceiver.RECRAWL_INTENT);
        recrawl.putExtra("mime", "message");
        recrawl.putExtra("flag", true);
        recrawl.setClassName(mApp.getPackageName(), MonitorReceiver.class.getName());
        mApp.sendBroadcast(recrawl);
        waitForLog(1);
        waitUntil(() -> queue().isEmpty());

        for (String logged : waitForLog(1)) {
            assertEquals(row + " 18", logged);
        }
    }

    private static ContentValues sms(int read) {
        ContentValues v = new ContentValues();
        v.put("address", "13800138000");
        v.put("date", 1000L);
        v.put("read", read);
        v.put("type", 1);
        v.put("thread_id", 1);
        return v;
    }

    private void startAndSettle() throws Exception {
        mApp.sendBroadcast(new Intent("com.welrerio.richmessage.action.START_UP"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> queue().isEmpty());
    }

    /** Rows of msgDataChgLog as "resourceid action", once there are count of them. */
    private List<String> waitForLog(int count) throws Exception {
        List<String> rows = new ArrayList<String>();
        waitUntil(() -> {
            rows.clear();
            Cursor c = mApp.getContentResolver().query(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI,
                    null, null, null, null);
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("resourceid")) + " "
                        + c.getInt(c.getColumnIndex("action")));
            }
            c.close();
            return rows.size() >= count;
        });
        return rows;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the main looper and the monitor thread run until the condition holds (at most 20 s). */
    private static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.holds());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> queue() throws Exception {
        Field f = MonitorManager.class.getDeclaredField("mChangedDataProcessorList");
        f.setAccessible(true);
        return (List<Object>) f.get(null);
    }
}
