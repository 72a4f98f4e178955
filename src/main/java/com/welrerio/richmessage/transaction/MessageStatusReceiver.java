package com.welrerio.richmessage.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

import com.welrerio.richmessage.mms.util.SqliteWrapper;

/**
 * Takes the delivery report of a sent SMS (data = the row, extras "pdu" and "format" from the
 * radio), stores its status in the row and sounds the delivery notification.
 */
public class MessageStatusReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageStatusReceiver";

    public static final String MESSAGE_STATUS_RECEIVED =
            "com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!MESSAGE_STATUS_RECEIVED.equals(intent.getAction())) {
            return;
        }
        Uri messageUri = intent.getData();
        byte[] pdu = intent.getByteArrayExtra("pdu");
        if (messageUri == null || pdu == null) {
            return;
        }
        SmsMessage message = SmsMessage.createFromPdu(pdu, intent.getStringExtra("format"));
        if (message == null) {
            Log.e(TAG, "unreadable status report for " + messageUri);
            return;
        }
        ContentValues values = new ContentValues(1);
        values.put("status", message.getStatus());
        SqliteWrapper.update(context, context.getContentResolver(), messageUri, values, null, null);
        MessagingNotification.updateDeliveryIndicator(context);
    }
}
