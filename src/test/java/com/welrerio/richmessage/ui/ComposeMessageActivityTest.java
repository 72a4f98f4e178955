package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageStatusReceiver;
import com.welrerio.richmessage.transaction.SmsReceiverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class ComposeMessageActivityTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TelephonyProvider.install();
        android.database.sqlite.SQLiteDatabase db =
                MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase();
        for (String table : new String[] { "message_summary", "threads", "canonical_addresses" }) {
            db.delete(table, null, null);
        }
    }

    private String query(Uri uri, String column) {
        Cursor c = mApp.getContentResolver().query(uri, new String[] { column }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(true, done.call());
    }

    /** Opening a thread lists its messages as bubbles, the message's text in each. */
    @Test
    public void threadMessagesAreListedAsBubbles() throws Exception {
        android.content.ContentValues in = new android.content.ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        mApp.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        long thread = Long.parseLong(query(TelephonyConstant.MessageSummary.CONTENT_URI, "thread_id"));

        Intent open = new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread);
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        android.widget.ListView history = (android.widget.ListView) activity.findViewById(R.id.history);
        assertEquals(1, history.getAdapter().getCount());
        android.view.View row = history.getAdapter().getView(0, null, history);
        assertEquals("hello", ((android.widget.TextView) row.findViewById(R.id.text_content))
                .getText().toString());
    }

    /** A reply typed in the conversation is queued, sent through SmsManager, moved to the sent
     * box, and marked delivered by its status report. */
    @Test
    public void replyIsSentThroughSmsManagerAndMarkedDelivered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("pref_key_sms_delivery_reports", true).commit();
        android.content.ContentValues in = new android.content.ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        mApp.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        long thread = Long.parseLong(query(TelephonyConstant.MessageSummary.CONTENT_URI, "thread_id"));

        Intent open = new Intent(mApp, ComposeMessageActivity.class).putExtra("thread_id", thread);
        Activity activity = Robolectric.buildActivity(ComposeMessageActivity.class, open).setup().get();
        assertEquals("13800138000",
                ((EditText) activity.findViewById(R.id.recipients_editor)).getText().toString());
        ((EditText) activity.findViewById(R.id.embedded_text_editor)).setText("on my way");
        activity.findViewById(R.id.send_button).performClick();

        // the sender's thread queues the row and asks SmsReceiver to send; the receiver starts
        // the sending service
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        runSender();
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        assertEquals("13800138000", params.getDestinationAddress());
        assertEquals("on my way", params.getText());

        // the radio reports the part sent
        Intent sent = shadowOf(params.getSentIntent()).getSavedIntent();
        Uri row = sent.getData();
        assertEquals("4", query(row, "type"));
        mApp.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        runSender();
        waitFor(() -> "2".equals(query(row, "type")));

        // and the delivery report: an SMS-STATUS-REPORT whose status is "received"
        Intent delivered = shadowOf(params.getDeliveryIntent()).getSavedIntent();
        assertEquals(MessageStatusReceiver.class.getName(), delivered.getComponent().getClassName());
        delivered.putExtra("pdu", statusReport(0)).putExtra("format", "3gpp");
        mApp.sendBroadcast(delivered);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", query(row, "status"));
        assertNotNull(ContentUris.parseId(row));
    }

    /** Runs the SMS sending service with the next intent started for it. */
    private void runSender() throws Exception {
        final Intent[] send = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (send[0] == null && (next = shadowOf(mApp).getNextStartedService()) != null) {
                if (SmsReceiverService.class.getName().equals(next.getComponent().getClassName())) {
                    send[0] = next;
                }
            }
            return send[0] != null;
        });
        Robolectric.buildService(SmsReceiverService.class, send[0]).create().startCommand(0, 1);
    }

    /** A GSM SMS-STATUS-REPORT pdu with the given TP-Status. */
    static byte[] statusReport(int status) {
        return new byte[] { 0x00, // no service centre address
                0x06, // SMS-STATUS-REPORT
                0x01, // message reference
                0x0b, (byte) 0x91, 0x31, 0x08, 0x31, 0x08, 0x00, (byte) 0xf0, // 13800138000
                0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, // service centre time stamp
                0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, // discharge time
                (byte) status };
    }
}
