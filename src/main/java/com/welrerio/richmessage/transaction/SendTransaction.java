package com.welrerio.richmessage.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.PduComposer;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduParser;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.SendConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.mms.util.PduCache;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.RateController;

import java.io.IOException;

/**
 * Sends a stored m-send-req to the MMSC. When the MMSC's m-send-conf says OK the message goes to
 * the sent box with the message id the MMSC gave it (st 131); else it stays in the outbox as
 * failed (st 130) and the user is told.
 */
class SendTransaction extends Transaction {
    private static final String TAG = "SendTransaction";

    private final Uri mMessageUri;

    SendTransaction(Context context, Uri uri) {
        super(context, uri);
        mMessageUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI_ANDROID,
                ContentUris.parseId(uri));
    }

    @Override
    void process() {
        ContentValues values = new ContentValues();
        try {
            RateController rateCtlr = RateController.getInstance();
            if (rateCtlr.isLimitSurpassed()) {
                throw new MmsException("Sending rate limit surpassed.");
            }
            GenericPdu stored = PduPersister.getPduPersister(mContext).load(mMessageUri);
            if (!(stored instanceof SendReq)) {
                throw new MmsException("Not a message to send: " + mMessageUri);
            }
            byte[] pdu = new PduComposer(mContext, request((SendReq) stored)).make();
            if (pdu == null) {
                throw new MmsException("Cannot compose " + mMessageUri);
            }
            byte[] response = sendPdu(pdu);
            rateCtlr.update();
            GenericPdu conf = new PduParser(response).parse();
            if (!(conf instanceof SendConf)) {
                throw new MmsException("No m-send-conf in the MMSC's answer.");
            }
            int status = ((SendConf) conf).getResponseStatus();
            values.put("resp_st", status);
            if (status != PduHeaders.RESPONSE_STATUS_OK) {
                throw new MmsException("The MMSC refused the message: " + status);
            }
            values.put("m_id", PduPersister.toIsoString(((SendConf) conf).getMessageId()));
            values.put("msg_box", 2);
            values.put("st", 131);
            mState.setState(TransactionState.SUCCESS);
        } catch (MmsException | IOException e) {
            Log.e(TAG, "cannot send " + mMessageUri, e);
            values.put("st", 130);
            mState.setState(TransactionState.FAILED);
        }
        mContext.getContentResolver().update(mMessageUri, values, null, null);
        PduCache.getInstance().purge(mMessageUri);
        if (mState.getState() == TransactionState.FAILED) {
            MessagingNotification.notifySendFailed(mContext, true);
        }
    }

    /**
     * The request as it goes out: what the stored one says of its recipients, content and
     * reports, without the columns that only keep its state in the store.
     */
    private static SendReq request(SendReq stored) {
        SendReq req = new SendReq();
        req.setTo(stored.getTo());
        req.setCc(stored.getCc());
        req.setBcc(stored.getBcc());
        if (stored.getSubject() != null) {
            req.setSubject(stored.getSubject());
        }
        req.setDate(System.currentTimeMillis() / 1000L);
        if (stored.getContentType() != null) {
            req.setContentType(stored.getContentType());
        }
        if (stored.getDeliveryReport() != 0) {
            req.setDeliveryReport(stored.getDeliveryReport());
        }
        if (stored.getReadReport() != 0) {
            req.setReadReport(stored.getReadReport());
        }
        if (stored.getPriority() != 0) {
            req.setPriority(stored.getPriority());
        }
        req.setBody(stored.getBody());
        return req;
    }
}
