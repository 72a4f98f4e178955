package com.welrerio.richmessage.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes SmsMessageSender's SEND_MESSAGE (rows are queued), SmsManager's MESSAGE_SENT (a part
 * went out) and the radio's SMS_RECEIVED and hands them, with the result code, to
 * {@link SmsReceiverService}.
 */
public class SmsReceiver extends BroadcastReceiver {
    public static final String SEND_MESSAGE = "com.android.mms.transaction.SEND_MESSAGE";
    public static final String MESSAGE_SENT = "com.android.mms.transaction.MESSAGE_SENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SmsReceiverService.class);
        intent.putExtra("result", getResultCode());
        context.startService(intent);
    }
}
