package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welrerio.host.MmscServer;
import com.welrerio.host.TelephonyProvider;
import com.welrerio.monitor.MonitorManager;
import com.welrerio.monitor.MonitorProvider;
import com.welrerio.monitor.ProcessorExecutor;
import com.welrerio.monitor.ProcessorFactory;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.DeliveryInd;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.transaction.TransactionService;
import com.welrerio.richmessage.ui.ComposeMessageActivity;
import com.welrerio.richmessage.ui.DeliveryReportActivity;
import com.welrerio.richmessage.ui.MmsActivity;
import com.welrerio.richmessage.ui.PopupMessageActivity;
import com.welrerio.richmessage.util.DummyApnSettings;
import com.welrerio.richmessage.util.MessageViewManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SyncDataManagerTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        dropMonitor();
        TelephonyProvider.install();
        mApp = RuntimeEnvironment.getApplication();
        // the app's store outlives a test: an earlier test's rows are dropped
        MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase().delete("message_summary", null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The monitor of an earlier test's Application is dropped: MmsApp's START_UP starts this one's.
     * Its executor thread is stopped first, since the change list it takes from is static and the
     * new monitor's thread would share it under another lock. Call before the main looper first
     * runs.
     */
    public static void dropMonitor() throws Exception {
        Object old = field(MonitorManager.class, "sManager").get(null);
        if (old != null) {
            Field flag = field(ProcessorExecutor.class, "mThreadFlag");
            flag.set(null, false);
            Thread executor = (Thread) field(ProcessorExecutor.class, "mCheckChgThread").get(null);
            // it ends once it has finished its processor; waiting for the next one, it is woken
            for (int i = 0; i < 400 && executor.isAlive(); i++) {
                if (Arrays.toString(executor.getStackTrace()).contains("getProcessorForExecutor")) {
                    executor.interrupt();
                }
                executor.join(50);
            }
            flag.set(null, true);
        }
        ((java.util.List<?>) field(MonitorManager.class, "mChangedDataProcessorList").get(null)).clear();
        for (Class<?> c : new Class<?>[] { MonitorManager.class, ProcessorExecutor.class,
                ProcessorFactory.class }) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A thread of an earlier test that asked for the monitor's provider while this test's
        // providers were installed leaves one there without a context: the app's is put back.
        Uri log = Uri.parse("content://monitorData_msg");
        if (ShadowContentResolver.getProvider(log).getContext() == null) {
            Robolectric.setupContentProvider(MonitorProvider.class, log.getAuthority());
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Lets the monitor and SyncDataManager run until the summary holds a row that matches. */
    public static Cursor waitForSummary(String where) throws Exception {
        for (int i = 0; i < 100; i++) {
            Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, null, where, null, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                return c;
            }
            c.close();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Thread.sleep(100);
        }
        throw new AssertionError("no summary row where " + where);
    }

    /** An SMS written into the device's inbox reaches the summary of its main thread, raises the
     * new-message notification and opens the popup with its sender and body. */
    @Test
    public void smsArrivingInTheDeviceStoreReachesSummaryNotificationAndPopup() throws Exception {
        Application app = mApp;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_enable_popup_window_for_new_message", true).commit();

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

    /**
     * An MMS notification that the device stores shows in the inbox and in its thread as a
     * downloadable item; its download brings the message in its place and notifies.
     */
    @Test
    public void mmsArrivingInTheDeviceStoreShowsDownloadsAndNotifies() throws Exception {
        MmscServer mmsc = new MmscServer(mApp);
        try {
            PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                    .putString(DummyApnSettings.KEY_SERVICE_CENTER, mmsc.url()).commit();
            SendReq message = new SendReq();
            message.setFrom(new EncodedStringValue("+15550001"));
            message.setSubject(new EncodedStringValue("Photo"));
            PduBody body = new PduBody();
            String[][] parts = { { "application/smil", "smil.xml",
                    "<smil><body><par><text src=\"text_0.txt\"/></par></body></smil>" },
                    { "text/plain", "text_0.txt", "see this" } };
            for (String[] p : parts) {
                PduPart part = new PduPart();
                part.setContentType(p[0].getBytes());
                part.setContentLocation(p[1].getBytes());
                part.setData(p[2].getBytes());
                body.addPart(part);
            }
            message.setBody(body);
            // as the device's messaging service stores an m-notification-ind
            NotificationInd ind = new NotificationInd();
            ind.setFrom(new EncodedStringValue("+15550001"));
            ind.setSubject(new EncodedStringValue("Photo"));
            ind.setMessageSize(2000);
            ind.setExpiry(System.currentTimeMillis() / 1000L + 3600);
            ind.setContentLocation(mmsc.keep(message).getBytes());
            PduPersister.getPduPersister(mApp).persist(ind, Telephony.Mms.Inbox.CONTENT_URI);

            Cursor c = waitForSummary("type = 1 AND "
                    + MessageViewManager.getSelWhereByViewId(MessageViewManager.VIEW_INBOX));
            assertEquals("Photo", c.getString(c.getColumnIndexOrThrow("subject")));
            long thread = c.getLong(c.getColumnIndexOrThrow("thread_id"));
            c.close();
            Activity compose = Robolectric.buildActivity(ComposeMessageActivity.class,
                    new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread))
                    .setup().get();
            ListView history = (ListView) compose.findViewById(R.id.history);
            View download = history.getAdapter().getView(0, null, history)
                    .findViewById(R.id.btn_download_msg);
            assertEquals(View.VISIBLE, download.getVisibility());
            download.performClick();
            Intent retrieve;
            do {
                retrieve = shadowOf(mApp).getNextStartedService();
            } while (!TransactionService.class.getName().equals(retrieve.getComponent().getClassName()));
            Robolectric.buildService(TransactionService.class, retrieve).create().startCommand(0, 1);

            // the message takes the notification's place
            c = waitForSummary("type = 1 AND sr_stat = 134");
            assertEquals("see this", c.getString(c.getColumnIndexOrThrow("text_body")));
            c.close();
            waitForSummary("(SELECT COUNT(*) FROM message_summary WHERE type = 1) = 1").close();
            NotificationManager nm = (NotificationManager) mApp.getSystemService(
                    android.content.Context.NOTIFICATION_SERVICE);
            assertNotNull(shadowOf(nm).getNotification(MessagingNotification.NOTIFICATION_ID));
        } finally {
            mmsc.stop();
        }
    }

    /**
     * The delivery report of a sent MMS, as the device stores it, marks the message delivered:
     * in its summary and in the report that MmsActivity's menu opens.
     */
    @Test
    public void deliveryReportMarksASentMmsDelivered() throws Exception {
        SendReq req = new SendReq();
        req.setTo(new EncodedStringValue[] { new EncodedStringValue("+15550002") });
        req.setSubject(new EncodedStringValue("Hi"));
        req.setDeliveryReport(128);
        req.setBody(new PduBody());
        PduPersister persister = PduPersister.getPduPersister(mApp);
        Uri sent = persister.persist(req, Telephony.Mms.Sent.CONTENT_URI);
        ContentValues conf = new ContentValues();
        conf.put("m_id", "M7");
        mApp.getContentResolver().update(sent, conf, null, null);
        waitForSummary("type = 1 AND msg_box = 2").close();

        DeliveryInd report = new DeliveryInd();
        report.setMessageId("M7".getBytes());
        report.setTo(new EncodedStringValue[] { new EncodedStringValue("+15550002") });
        report.setStatus(129);
        persister.persist(report, Telephony.Mms.Inbox.CONTENT_URI);
        Cursor c = waitForSummary("type = 1 AND dr_stat = 2");
        assertEquals(ContentUris.parseId(sent), c.getLong(c.getColumnIndexOrThrow("mid")));
        c.close();

        MmsActivity mms = Robolectric.buildActivity(MmsActivity.class, new Intent(mApp,
                MmsActivity.class).setData(Uri.parse("content://mms-sms-im/mms/"
                        + ContentUris.parseId(sent)))).setup().get();
        RoboMenu menu = new RoboMenu(mms);
        mms.onPrepareOptionsMenu(menu);
        mms.onOptionsItemSelected(menu.findItem(20));
        Intent open = shadowOf(mms).getNextStartedActivity();
        ListActivity delivery = (ListActivity) Robolectric.buildActivity(
                DeliveryReportActivity.class, open).setup().get();
        View row = delivery.getListAdapter().getView(0, null, delivery.getListView());
        assertEquals("+15550002", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(mApp.getString(R.string.status_received),
                ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }

    /** An SMS the app stores itself has its summary row already: the monitor's replay of it, some
     * seconds later, adds no second row (the inbox listed such a message twice). */
    @Test
    public void replayOfAnSmsStoredThroughTheAppAddsNoRow() throws Exception {
        final boolean[] logged = new boolean[1];
        mApp.getContentResolver().registerContentObserver(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI,
                true, new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        logged[0] = true;
                    }
                });
        ContentValues sms = new ContentValues();
        sms.put("address", "13800138000");
        sms.put("body", "see you at noon");
        String id = mApp.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, sms)
                .getLastPathSegment();

        Cursor log = null;
        for (int i = 0; i < 100 && (log == null || !logged[0] || log.getCount() > 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            if (log != null) {
                log.close();
            }
            log = mApp.getContentResolver().query(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI,
                    null, null, null, null);
        }
        assertEquals(0, log.getCount());
        log.close();
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { "mid", "address" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id + " 13800138000", c.getString(0) + " " + c.getString(1));
        c.close();
        assertEquals(null, shadowOf(mApp).getNextStartedActivity());
    }

    /** With the code that the verify.number broadcast stores, the SMS carrying it is caught: it
     * leaves the device's store, stays out of the summary, and account_requst is sent. */
    @Test
    public void verificationSmsIsCaught() throws Exception {
        mApp.sendBroadcast(new Intent("com.welrerio.richmessage.verify.number")
                .putExtra("verifyNumber", "482913"));
        shadowOf(Looper.getMainLooper()).idle();
        ContentValues sms = new ContentValues();
        sms.put("address", "1069000012");
        sms.put("body", "Code 482913. It is a verify message for Rich-Message, no need reply.");
        sms.put("date", System.currentTimeMillis());
        Uri stored = mApp.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);

        boolean sent = false;
        for (int i = 0; i < 100 && !sent; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Thread.sleep(100);
            // by index: the monitor's thread may still be broadcasting
            List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
            for (int b = 0; b < broadcasts.size(); b++) {
                sent |= "android.com.welrerio.richmessage.account_requst".equals(broadcasts.get(b).getAction());
            }
        }
        assertTrue(sent);
        Cursor c = mApp.getContentResolver().query(stored, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, null,
                null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A stop broadcast of another app leaves the message change log taken. */
    @Test
    public void anotherAppCannotStopTheSync() throws Exception {
        anotherApp().sendBroadcast(new Intent("com.welrerio.richmessage.stop_sync_data"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(mApp.getContentResolver())
                .getContentObservers(Uri.parse("content://monitorData_msg/msgDataChgLog")).isEmpty());
    }

    /** An app of another maker, installed on the device. */
    public static Context anotherApp() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);
        return RuntimeEnvironment.getApplication().createPackageContext(other.packageName, 0);
    }
}
