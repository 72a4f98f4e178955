package com.welrerio.richmessage.transaction;

import java.util.ArrayList;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.ClassZeroActivity;

/**
 * Sends the SMS rows queued in sms/queued through SmsManager, oldest first and one at a time:
 * the row goes to the outbox while it is sent, then to the sent box, or to the failed box with
 * the send-failed notification; the last part's MESSAGE_SENT sends the next queued row. Of the
 * SMS received, which the device's store keeps, it shows a class-0 one in ClassZeroActivity.
 */
public class SmsReceiverService extends Service {
    private static final String TAG = "SmsReceiverService";

    private static final Uri QUEUED_URI = Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI,
            "queued");
    private static final String[] SEND_PROJECTION = { "_id", "address", "body", "status", "thread_id" };
    private static final int MESSAGE_TYPE_SENT = 2;
    private static final int MESSAGE_TYPE_OUTBOX = 4;
    private static final int MESSAGE_TYPE_FAILED = 5;
    private static final int STATUS_PENDING = 32;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            if (SmsReceiver.MESSAGE_SENT.equals(action)) {
                handleSmsSent(intent);
            } else if (SmsReceiver.SEND_MESSAGE.equals(action)) {
                sendFirstQueuedMessage();
            } else if (Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(action)) {
                handleSmsReceived(intent);
            }
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendFirstQueuedMessage() {
        Cursor c = SqliteWrapper.query(this, getContentResolver(), QUEUED_URI, SEND_PROJECTION,
                null, null, "date ASC");
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            Uri uri = ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, c.getLong(0));
            String address = c.getString(1);
            String body = c.getString(2);
            boolean deliveryReport = c.getInt(3) == STATUS_PENDING;
            if (!TelephonyConstant.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_OUTBOX)) {
                Log.e(TAG, "can not move " + uri + " to the outbox");
                return;
            }
            send(uri, address, body == null ? "" : body, deliveryReport, c.getLong(4));
        } finally {
            c.close();
        }
    }

    private void send(Uri uri, String address, String body, boolean deliveryReport, long threadId) {
        SmsManager smsManager = SmsManager.getDefault();
        ArrayList<String> parts;
        // Only a text longer than one SMS is divided.
        if (SmsMessage.calculateLength(body, false)[0] > 1) {
            parts = smsManager.divideMessage(body);
        } else {
            parts = new ArrayList<String>(1);
            parts.add(body);
        }
        int count = parts.size();
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(count);
        ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(count);
        for (int i = 0; i < count; i++) {
            Intent sent = new Intent(SmsReceiver.MESSAGE_SENT, uri, this, SmsReceiver.class);
            sent.putExtra("message_count", count);
            sent.putExtra("thread_id", threadId);
            sent.putExtra("addr", address);
            // Only the last part's intent sends the next queued row.
            sent.putExtra("SendNextMsg", i == count - 1);
            sentIntents.add(PendingIntent.getBroadcast(this, i == count - 1 ? 1 : 0, sent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            if (deliveryReport) {
                Intent delivered = new Intent(MessageStatusReceiver.MESSAGE_STATUS_RECEIVED, uri,
                        this, MessageStatusReceiver.class);
                // The radio adds the report's pdu and format.
                deliveryIntents.add(PendingIntent.getBroadcast(this, 0, delivered,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE));
            }
        }
        try {
            if (count == 1) {
                smsManager.sendTextMessage(address, null, parts.get(0), sentIntents.get(0),
                        deliveryReport ? deliveryIntents.get(0) : null);
            } else {
                smsManager.sendMultipartTextMessage(address, null, parts, sentIntents,
                        deliveryReport ? deliveryIntents : null);
            }
        } catch (Exception e) {
            Log.e(TAG, "send SMS fail", e);
            TelephonyConstant.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_FAILED);
            MessagingNotification.notifySendFailed(this, false);
            sendFirstQueuedMessage();
        }
    }

    private boolean isInFailedFolder(Uri uri) {
        Cursor c = SqliteWrapper.query(this, getContentResolver(), uri, new String[] { "type" },
                null, null, null);
        if (c == null) {
            return false;
        }
        try {
            return c.moveToFirst() && c.getInt(0) == MESSAGE_TYPE_FAILED;
        } finally {
            c.close();
        }
    }

    /**
     * A class-0 (flash) SMS is not stored: it is shown at once, with the alert, and
     * ClassZeroActivity stores it if the user keeps it.
     */
    private void handleSmsReceived(Intent intent) {
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0 || msgs[0] == null
                || msgs[0].getMessageClass() != SmsMessage.MessageClass.CLASS_0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage msg : msgs) {
            body.append(msg.getDisplayMessageBody());
        }
        MessagingNotification.alert(this);
        Intent show = new Intent(this, ClassZeroActivity.class)
                .putExtra("CLASS_ZERO_BODY", body.toString())
                .putExtra("CLASS_ZERO_ADDRESS", msgs[0].getDisplayOriginatingAddress())
                .putExtra("CLASS_ZERO_TIME", msgs[0].getTimestampMillis())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(show);
    }

    private void handleSmsSent(Intent intent) {
        Uri uri = intent.getData();
        int result = intent.getIntExtra("result", Activity.RESULT_CANCELED);
        if (result == Activity.RESULT_OK) {
            // A multipart message is sent when its last part is, unless an earlier part failed.
            if (intent.getBooleanExtra("SendNextMsg", true)) {
                if (!isInFailedFolder(uri)) {
                    TelephonyConstant.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_SENT);
                }
                sendFirstQueuedMessage();
            }
        } else {
            Log.w(TAG, "send of " + uri + " failed, result " + result);
            TelephonyConstant.Sms.moveMessageToFolder(this, uri, MESSAGE_TYPE_FAILED);
            MessagingNotification.notifySendFailed(this, false);
            if (intent.getBooleanExtra("SendNextMsg", true)) {
                sendFirstQueuedMessage();
            }
        }
    }
}
