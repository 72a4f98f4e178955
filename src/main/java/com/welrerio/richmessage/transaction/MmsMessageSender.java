package com.welrerio.richmessage.transaction;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.PduHeaders;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.util.PduCache;
import com.welrerio.richmessage.providers.TelephonyConstant;

/**
 * Sends a stored MMS (an m-send-req, a draft or a failed message): the reports the user asked
 * for are set (a token of -2 asks for a delivery report whatever the preference says), the
 * message goes to the outbox as sending (st 129), and TransactionService sends it to the MMSC.
 */
public class MmsMessageSender implements MessageSender {
    private final Context mContext;
    private final Uri mMessageUri;

    public MmsMessageSender(Context context, Uri location) {
        mContext = context;
        mMessageUri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI_ANDROID,
                ContentUris.parseId(location));
    }

    public boolean sendMessage(long token) throws MmsException {
        GenericPdu pdu = PduPersister.getPduPersister(mContext).load(mMessageUri);
        if (pdu.getMessageType() != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
            throw new MmsException("Invalid message: " + pdu.getMessageType());
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis() / 1000L);
        values.put("d_rpt", MmsConfig.getMMSDeliveryReportsEnabled()
                && (token == -2L || prefs.getBoolean("pref_key_mms_delivery_reports", false))
                ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
        values.put("rr", MmsConfig.getMMSReadReportsEnabled()
                && prefs.getBoolean("pref_key_mms_read_reports", false)
                ? PduHeaders.VALUE_YES : PduHeaders.VALUE_NO);
        values.put("msg_box", 4);
        values.put("st", 129);
        if (mContext.getContentResolver().update(mMessageUri, values, null, null) != 1) {
            throw new MmsException("Cannot move the message to the outbox: " + mMessageUri);
        }
        PduCache.getInstance().purge(mMessageUri);

        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("uri", mMessageUri.toString());
        intent.putExtra("type", TransactionService.SEND_TRANSACTION);
        mContext.startService(intent);
        return true;
    }

    public boolean isRadioOff() {
        return 0 < Settings.System.getInt(mContext.getContentResolver(), "airplane_mode_on", 0);
    }

    /**
     * Sends the sender of message messageId a read report (status 128 read, 129 deleted unread)
     * through the MMSC; from null lets the MMSC insert this device's address.
     */
    public static void sendReadReport(Context context, String to, String from, String messageId,
            int status) {
        Intent intent = new Intent(context, TransactionService.class);
        intent.putExtra("type", TransactionService.READREC_TRANSACTION);
        intent.putExtra("address", to);
        intent.putExtra("from", from);
        intent.putExtra("m_id", messageId);
        intent.putExtra("read_status", status);
        context.startService(intent);
    }
}
