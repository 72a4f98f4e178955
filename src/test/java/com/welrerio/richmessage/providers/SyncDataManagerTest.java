package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.monitor.MonitorManager;
import com.welrerio.monitor.MonitorProvider;
import com.welrerio.monitor.ProcessorExecutor;
import com.welrerio.monitor.ProcessorFactory;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.PopupMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncDataManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // the monitor of an earlier test's Application is dropped: MmsApp's START_UP starts
        // this one's
        for (Class<?> c : new Class<?>[] { MonitorManager.class, ProcessorExecutor.class,
                ProcessorFactory.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        TelephonyProvider.install();
        app = RuntimeEnvironment.getApplication();
        // the app's store outlives a test: an earlier test's rows are dropped
        MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase().delete("message_summary", null, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_enable_popup_window_for_new_message", true).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** An SMS written into the device's inbox reaches the summary of its main thread, raises the
     * new-message notification and opens the popup with its sender and body. */
    @Test
    public void smsArrivingInTheDeviceStoreReachesSummaryNotificationAndPopup() throws Exception {

        // as the system's SMS app writes a received message
        ContentValues sms = new ContentValues();
        sms.put("address", "13800138000");
        sms.put("body", "see you at noon");
        sms.put("date", System.currentTimeMillis());
        app.getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), sms);

        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Thread.sleep(100);
        }
        Cursor c = app.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "thread_id", "address", "text_body", "msg_box" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("13800138000", c.getString(1));
        assertEquals("see you at noon", c.getString(2));
        assertEquals(1, c.getInt(3));
        long thread = c.getLong(0);
        c.close();
        c = app.getContentResolver().query(TelephonyConstant.MainThreads.CONTENT_URI, null,
                "_id=" + thread, null, null);
        assertEquals(1, c.getCount());
        c.close();

        NotificationManager nm = (NotificationManager) app.getSystemService(
                android.content.Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(MessagingNotification.NOTIFICATION_ID));
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupMessageActivity.class.getName(), popup.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(PopupMessageActivity.class, popup).setup().get();
        assertEquals("13800138000", ((TextView) activity.findViewById(R.id.number)).getText().toString());
        ViewFlipper body = (ViewFlipper) activity.findViewById(R.id.popup_message_content);
        assertEquals("see you at noon", ((TextView) body.getCurrentView()).getText().toString());
    }

    /** An SMS the app stores itself has its summary row already: the monitor's replay of it, some
     * seconds later, adds no second row (the inbox listed such a message twice). */
    @Test
    public void replayOfAnSmsStoredThroughTheAppAddsNoRow() throws Exception {
        final boolean[] logged = new boolean[1];
        app.getContentResolver().registerContentObserver(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI,
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        logged[0] = true;
                    }
                });
        ContentValues sms = new ContentValues();
        sms.put("address", "13800138000");
        sms.put("body", "see you at noon");
        String id = app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, sms)
                .getLastPathSegment();

        Cursor log = null;
        for (int i = 0; i < 100 && (log == null || !logged[0] || log.getCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            if (log != null) {
                log.close();
            }
            log = app.getContentResolver().query(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI,
                    null, null, null, null);
        }
        assertEquals(0, log.getCount());
        log.close();
        Cursor c = app.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "mid", "address" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id + " 13800138000", c.getString(0) + " " + c.getString(1));
        c.close();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** With the code that the verify.number broadcast stores, the SMS carrying it is caught: it
     * leaves the device's store, stays out of the summary, and account_requst is sent. */
    @Test
    public void verificationSmsIsCaught() throws Exception {
        app.sendBroadcast(new Intent("com.welrerio.richmessage.verify.number")
                .putExtra("verifyNumber", "482913"));
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues sms = new ContentValues();
        sms.put("address", "1069000012");
        sms.put("body", "Code 482913. It is a verify message for Rich-Message, no need reply.");
        sms.put("date", System.currentTimeMillis());
        Uri stored = app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);

        boolean sent = false;
        for (int i = 0; i < 100 && !sent; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Thread.sleep(100);
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                sent |= "android.com.welrerio.richmessage.account_requst".equals(b.getAction());
            }
        }
        assertTrue(sent);
        Cursor c = app.getContentResolver().query(stored, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        c = app.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, null,
                null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
