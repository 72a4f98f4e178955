package com.welrerio.richmessage.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduParser;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.util.PduCache;
import com.welrerio.richmessage.providers.TelephonyConstant;

import java.io.IOException;

/**
 * Fetches the message that a stored m-notification-ind points at. While it downloads the
 * notification is st 132; the m-retrieve-conf goes to the inbox as a received message (st 134)
 * in the notification's place. A failed download leaves the notification as st 133.
 */
class RetrieveTransaction extends Transaction {
    private static final String TAG = "RetrieveTransaction";

    private final Uri mNotificationUri;

    RetrieveTransaction(Context context, Uri uri) {
        super(context, uri);
        mNotificationUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI_ANDROID,
                ContentUris.parseId(uri));
    }

    @Override
    void process() {
        markState(mNotificationUri, 132);
        try {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            GenericPdu ind = persister.load(mNotificationUri);
            if (!(ind instanceof NotificationInd)) {
                throw new MmsException("Not a notification: " + mNotificationUri);
            }
            byte[] data = getPdu(new String(((NotificationInd) ind).getContentLocation()));
            GenericPdu conf = new PduParser(data).parse();
            if (conf == null || conf.getMessageType() != PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF) {
                throw new MmsException("No m-retrieve-conf at the message's location.");
            }
            Uri msg = persister.persist(conf, Telephony.Mms.Inbox.CONTENT_URI);
            markState(msg, 134);
            mContext.getContentResolver().delete(mNotificationUri, null, null);
            PduCache.getInstance().purge(mNotificationUri);
            mState.setContentUri(msg);
            mState.setState(TransactionState.SUCCESS);
        } catch (MmsException | IOException e) {
            Log.e(TAG, "cannot retrieve " + mNotificationUri, e);
            markState(mNotificationUri, 133);
            mState.setState(TransactionState.FAILED);
        }
        if (mState.getState() == TransactionState.SUCCESS) {
            MessagingNotification.updateNewMessageIndicator(mContext, true);
        } else {
            MessagingNotification.notifyDownloadFailed(mContext);
        }
    }

    private void markState(Uri uri, int st) {
        ContentValues values = new ContentValues(1);
        values.put("st", st);
        mContext.getContentResolver().update(uri, values, null, null);
        PduCache.getInstance().purge(uri);
    }
}
