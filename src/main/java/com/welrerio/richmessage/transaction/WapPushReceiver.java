/*
 * Handles an ordered WAP push broadcast: it aborts the broadcast, rebuilds an SmsMessage from the
 * pdu extra by reflection, and passes it with the header and data extras to handleWapMessage.
 * There a WAPPdu parses the user data. SI pushes are saved to the SMS inbox, and SL pushes are
 * saved the same way and then open ServiceLodingActivity with the link, sender and time through
 * gotoWebSite. SI pushes without a parsed SmsMessage are not stored, and other MIME types are
 * ignored after parsing.
 */
package com.welrerio.richmessage.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsMessage;
import android.util.Log;

import com.welrerio.richmessage.ui.ServiceLodingActivity;
import com.welrerio.richmessage.util.HexDump;
import com.welrerio.richmessage.util.WAPPdu;

import java.lang.reflect.Method;

public class WapPushReceiver extends BroadcastReceiver {
    private static final String TAG = "WapPushReceiver";
    private static final boolean LOCAL_LOGV = true;
    public static final String SL_HREF_KEY = "SL_HREF";
    public static final String SL_ADDRESS_KEY = "SL_ADDRESS";
    public static final String SL_DATE_KEY = "SL_DATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        byte[] pdu = intent.getByteArrayExtra("pdu");
        // Without a pdu nothing is parsed, and the broadcast is left unaborted.
        if (pdu == null) {
            Log.e(TAG, "receive wap push message whose pdu is null");
            return;
        }

        // Stops lower-priority receivers of this ordered broadcast from also handling the push.
        abortBroadcast();
        
        intent.getStringExtra("format");
        SmsMessage sms = null;
        try {
            // Looks up createFromPdu(byte[]) by reflection; any failure is logged and leaves sms
            // null, which handleWapMessage tolerates for SL pushes.
            Class<?> smsmessage = Class.forName("android.telephony.SmsMessage");
            Class[] args = new Class[1];
            args[0] = byte[].class;
            Method method = smsmessage.getMethod("createFromPdu", args);
            sms = (SmsMessage) method.invoke(null, new Object[] {pdu});
        } catch (Exception e) {
            Log.e(TAG, "when SmsMessage.createFromPdu, get error=" + e.toString());
        } 
        
        // Header and data are separate extras from the pdu, and only these two feed the WAP
        // parser.
        byte[] header = intent.getByteArrayExtra("header");
        byte[] data = intent.getByteArrayExtra("data");
        
        if (LOCAL_LOGV) {
            Log.v(TAG, "Wap Message Received." + "====== origin pdu: " + HexDump.toHexString(pdu) + 
                                                 "=====header: " + HexDump.toHexString(header) +
                                                 "=====data: " + HexDump.toHexString(data));
        }
        
        handleWapMessage(context, sms, header, data);
    }

    private void handleWapMessage(Context context, SmsMessage sms, byte[] header, byte[] data) {
        ContentValues cv = new ContentValues();
        WAPPdu wapPdu = new WAPPdu();
        
        // A parse failure stops here, before anything is stored or launched.
        if (!wapPdu.parseUserData(header, data)){
            Log.e(TAG, "WAP Push SI/SL PDU parse failed.");
            return;
        }
        
        if (LOCAL_LOGV) {
            Log.d(TAG, wapPdu.getBody());
        }
        
        // Column values are filled only when an SmsMessage exists; otherwise cv stays empty and no
        // insert is attempted.
        if (sms != null) {
            long timeStampMillis = 0;
            try {
                timeStampMillis = sms.getTimestampMillis();
            } catch (NullPointerException e) {
                Log.e(TAG, "SmsMessage has no getTimestampMillis method");
            }
            // date_sent falls back to now when the pdu carries no time, while date is always set
            // to the time of receipt.
            if (timeStampMillis == 0) {
                // If the time stamp is not set, set it to local time.
                
                if (LOCAL_LOGV) {
                    Log.e(TAG, "the time stamp is 0, from wap push pdu. set the current time to it.");
                }
                timeStampMillis = System.currentTimeMillis();
            }
            cv.put("date_sent", timeStampMillis);
            cv.put("date", System.currentTimeMillis());
            cv.put("read", 0);
            cv.put("address", sms.getDisplayOriginatingAddress());
            // An empty pseudo-subject is not stored in the row.
            if (sms.getPseudoSubject().length() > 0) {
                cv.put("subject", sms.getPseudoSubject());
            }
            cv.put("reply_path_present", sms.isReplyPathPresent() ? 1 : 0);
            cv.put("service_center", sms.getServiceCenterAddress());
            cv.put("body", wapPdu.getBody());
        } 
        String mimeType = wapPdu.getMimeType();
        if ("application/vnd.wap.sic".equals(mimeType) && (sms != null)) {
            if (LOCAL_LOGV) {
                Log.d(TAG, "SI: Save as normal SMS only!");
            }
            // The new-message indicator is refreshed only when the insert returns a row URI.
            if (context.getContentResolver().insert(Uri.parse("content://mms-sms-im/sms/inbox"), cv) != null) {
                MessagingNotification.updateNewMessageIndicator(context, true);
            }
        } else if ("application/vnd.wap.slc".equals(mimeType)) {
            if (LOCAL_LOGV) {
                Log.d(TAG, "SL: Save as  normal SMS, and GO TO Browser now!!!");
            }
            if ((sms != null)
                    && (context.getContentResolver().insert(Uri.parse("content://mms-sms-im/sms/inbox"), cv) != null)) {
                MessagingNotification.updateNewMessageIndicator(context, true);
            }
            // The link opens even when sms is null or the insert failed; an empty href opens
            // nothing.
            String href = wapPdu.getHref();
            if ((href != null) && (href.length() > 0)) {
                gotoWebSite(context, href, sms);
            }
        }
    }
    
    /**
     * The sender defaults to empty and the time to now; a parsed SmsMessage replaces the sender,
     * and replaces the time only when its timestamp is non-zero. MULTIPLE_TASK together with
     * NEW_TASK makes each push open in its own task instead of reusing an existing one.
     */
    private void gotoWebSite(Context context, String href, SmsMessage sms) {
        if ((href == null) || (href.length() == 0)) {
            return;
        }
        String address = "";
        long timestamp = System.currentTimeMillis();
        
        if (sms != null) {
            address = sms.getDisplayOriginatingAddress();
            long smsTimestamp = sms.getTimestampMillis();
            if (smsTimestamp != 0) {
                timestamp = smsTimestamp;
            }
        }
        
        Intent slDialogIntent = new Intent(context, ServiceLodingActivity.class)
                                .putExtra(SL_HREF_KEY, href)
                                .putExtra(SL_ADDRESS_KEY, address).putExtra(SL_DATE_KEY, timestamp)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        
        context.startActivity(slDialogIntent);
    }

}
