package com.welrerio.richmessage.transaction;

import android.content.Context;
import android.util.Log;

import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduComposer;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.ReadRecInd;

/**
 * Tells the sender of a received message, through the MMSC, that it was read (or deleted
 * unread): an m-read-rec-ind naming the message by its id. Nothing is stored.
 */
class ReadRecTransaction extends Transaction {
    private static final String TAG = "ReadRecTransaction";

    private final ReadRecInd mReport;

    ReadRecTransaction(Context context, String to, String from, String messageId, int status) {
        super(context, null);
        mReport = new ReadRecInd();
        mReport.setTo(new EncodedStringValue[] { new EncodedStringValue(to) });
        mReport.setFrom(new EncodedStringValue(from != null ? from
                : PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR));
        mReport.setMessageId(messageId.getBytes());
        mReport.setReadStatus(status);
        mReport.setDate(System.currentTimeMillis() / 1000L);
    }

    @Override
    void process() {
        try {
            sendPdu(new PduComposer(mContext, mReport).make());
            mState.setState(TransactionState.SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, "cannot send the read report", e);
            mState.setState(TransactionState.FAILED);
        }
    }
}
