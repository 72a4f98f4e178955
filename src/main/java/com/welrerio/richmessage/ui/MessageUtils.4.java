package com.welrerio.richmessage.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.MultimediaMessagePdu;
import com.welrerio.richmessage.mms.pdu.NotificationInd;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.util.AddressUtils;
import com.welrerio.richmessage.util.SmileyParser;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MessageUtils {

    static void deleteBroadcastSms(Context mContext, ArrayList bsList) {
        // Each entry must be a String of mids, and each one is removed with its own delete call
        // carrying it as the "mids" query parameter.
        if (bsList.size() == 0) {
            return;
        } else {
            for (int i = 0; i < bsList.size(); i++) {
                String mids = (String) bsList.get(i);
                Uri uri = Uri.parse("content://mms-sms-im/sms")
                        .buildUpon()
                        .appendQueryParameter("mids", mids).build();
                mContext.getContentResolver().delete(uri, null, null);
            }
        }

    }

    public static void showDeliveryReport(Context context, long msgId, String type) {
        Intent intent = new Intent(context, DeliveryReportActivity.class);
        intent.putExtra("message_id", msgId);
        intent.putExtra("message_type", type);
        context.startActivity(intent);
    }

    /**
     * Deletes the messages with the given ids under the given uri.
     *
     * @return -1 on an illegal argument, 0 if there is nothing to delete, 1 otherwise
     */
    public static int deleteMultiMessages(Context context, Uri uri, long[] ids) {
        int result = 0;
        // Any null argument returns -1, and an empty ids array returns 0 without touching the
        // provider.
        if ((null == context) || (null == uri) || (null == ids)) {
            Log.e("MessageUtils", "deleteMessages(), Illegal argument!!!");
            result = -1;
        } else if (ids.length != 0) {
            stopSearch(context);
            if (ids.length == 1) {
                // A single id is deleted through the item uri instead of a where clause.
                Uri delUri = Uri.withAppendedPath(uri, String.valueOf(ids[0]));
                context.getContentResolver().delete(delUri, null, null);
            } else {
                String sWhere = "_id in ";
                // Arrays.toString gives "[3, 7, 9]", and swapping the brackets turns it into the
                // clause "_id in (3, 7, 9)".
                sWhere += Arrays.toString(ids).replace("[", "(").replace("]", ")");
                context.getContentResolver().delete(uri, sWhere, null);
            }
            startSearch(context);
            result = 1;
        }
        return result;
    }

    public static void deleteSingleMessage(Context context, int msgType, long msgId, String mids) {
        deleteSingleMessage(context, msgType, msgId, mids, null);
    }

    public static void deleteSingleMessage(Context context, int msgType, long msgId, Handler handler) {
        deleteSingleMessage(context, msgType, msgId, null, handler);
    }

    public static void deleteSingleMessage(Context context, int msgType,
            long msgId, String mids, Handler handler) {
        DeleteMessageListener l = new DeleteMessageListener(context, msgType, msgId, mids, handler);
        // The delete runs only if the user taps yes. The no button has no listener and just
        // dismisses the dialog.
        confirmDeleteDialog(context, l);
    }

    private static void confirmDeleteDialog(Context context,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_delete_message)
                .setIcon(R.drawable.art_dialog_notice)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, null).show();
    }

    /**
     * Get the details of a message, message type can be get by parameter
     * MessageItem.
     */
    public static String getMessageDetails(Context context, MessageItem msgItem) {
        // Returns null only when msgItem is null. A missing row or an unknown m_type gives "".
        String ret = null;

        if (null != msgItem) {
            Uri uri = msgItem.mMessageUri;
            Cursor cur = null;
            try {
                cur = context.getContentResolver().query(uri, null, null, null, null);
                if ((null != cur) && (cur.moveToFirst())) {
                    // An mType of 1 is read as a multimedia message, and every other type goes to
                    // the text details.
                    if (msgItem.mType == 1) {
                        int type = cur.getInt(cur.getColumnIndexOrThrow("m_type"));

                        switch (type) {
                            // send-req, retrieve-conf
                            case 128:
                            case 132:
                                ret = getMultimediaMessageDetails(context, cur);
                                break;
                            // notification-ind
                            case 130:
                                ret = getNotificationIndDetails(context, cur);
                                break;
                            default:
                                Log.w("MessageUtils", "No details could be retrieved.");
                                ret = "";
                                break;
                        }
                    } else {
                        ret = getTextMessageDetails(context, cur, msgItem);
                    }
                } else {
                    Log.e("MessageUtils", "getMessageDetails get cursor error!");
                    ret = "";
                }
            } finally {
                if (null != cur) {
                    cur.close();
                }
            }
        }

        return ret;
    }

    private static String getNotificationIndDetails(Context context,
            Cursor cursor) {
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();
        long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);

        NotificationInd nInd;

        try {
            nInd = (NotificationInd) PduPersister.getPduPersister(context).load(uri);
        } catch (MmsException e) {
            Log.e("MessageUtils", "Failed to load the message: " + uri, e);
            return context.getResources().getString(R.string.cannot_get_details);
        }

        details.append(res.getString(R.string.message_type_label));
        details.append(res.getString(R.string.multimedia_notification));

        String from = extractEncStr(context, nInd.getFrom());
        details.append('\n');
        details.append(res.getString(R.string.from_label));
        details.append(!TextUtils.isEmpty(from) ? getContactNameByAddress(context, from) : res
                .getString(R.string.hidden_sender_address));

        details.append('\n');
        details.append(res.getString(R.string.expire_on,
                formatTimeStampString(nInd.getExpiry() * 1000L)));

        details.append('\n');
        details.append(res.getString(R.string.subject_label));
        EncodedStringValue subject = nInd.getSubject();
        if (subject != null) {
            details.append(subject.getString());
        }

        details.append('\n');
        details.append(res.getString(R.string.message_class_label));
        details.append(new String(nInd.getMessageClass()));

        details.append('\n');
        details.append(res.getString(R.string.message_size_label));
        // Rounds up to whole kilobytes. For example, 1500 bytes shows as 2 and 1 byte shows as 1,
        // while 0 bytes shows as 0.
        details.append(String.valueOf((nInd.getMessageSize() + 1023L) / 1024L));
        details.append(context.getString(R.string.kilobyte));

        return details.toString();
    }

    private static String getMultimediaMessageDetails(Context context,
            Cursor cursor) {
        String ret = "";
        int type = cursor.getInt(cursor.getColumnIndexOrThrow("m_type"));
        // A notification row is routed to the notification details here as well, so this method is
        // safe to call for any m_type.
        if (type == 130) {
            ret = getNotificationIndDetails(context, cursor);
        } else {
            StringBuilder details = new StringBuilder();
            Resources res = context.getResources();

            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, id);
            StringBuilder fromAddress = new StringBuilder();
            StringBuilder toAddress = new StringBuilder();
            StringBuilder ccAddress = new StringBuilder();
            StringBuilder bccAddress = new StringBuilder();
            getMmsAddrDetail(context, uri, fromAddress, toAddress, ccAddress, bccAddress);

            MultimediaMessagePdu msg;

            try {
                msg = (MultimediaMessagePdu) PduPersister.getPduPersister(context).load(uri);
            } catch (MmsException e) {
                Log.e("MessageUtils", "Failed to load the message: " + uri, e);
                return context.getResources().getString(R.string.cannot_get_details);
            }

            details.append(res.getString(R.string.message_type_label));
            details.append(res.getString(R.string.multimedia_message));

            // The sender is listed only for received messages. Cc and bcc are listed only for sent
            // requests, and empty lists are omitted.
            if (msg instanceof RetrieveConf) {
                String from = fromAddress.toString();
                details.append('\n');
                details.append(res.getString(R.string.from_label));
                details.append(!TextUtils.isEmpty(from) ? getContactNameByAddress(context, from)
                        : res.getString(R.string.hidden_sender_address));
            }

            details.append('\n');
            details.append(res.getString(R.string.to_address_label));
            details.append(getContactNameByAddress(context, toAddress.toString()));

            if (msg instanceof SendReq) {
                if (ccAddress != null && ccAddress.length() > 0) {
                    details.append('\n');
                    details.append(res.getString(R.string.cc_label));
                    details.append(ccAddress);
                }

                if (bccAddress != null && bccAddress.length() > 0) {
                    details.append('\n');
                    details.append(res.getString(R.string.bcc_label));
                    details.append(bccAddress);
                }
            }

            details.append('\n');
            int msgBox = cursor.getInt(cursor.getColumnIndexOrThrow("msg_box"));
            // 3: drafts, 1: inbox
            if (msgBox == 3) {
                details.append(res.getString(R.string.saved_label));
            } else if (msgBox == 1) {
                details.append(res.getString(R.string.received_label));
            } else {
                details.append(res.getString(R.string.sent_label));
            }
            // The PDU date is in seconds, while the SMS date column is used directly as
            // milliseconds. Date here is java.sql.Date, a subclass of java.util.Date, and it holds
            // the same millisecond value.
            java.util.Date d = new Date(msg.getDate() * 1000L);
            String dateStr = DateFormat.getDateFormat(context).format(d) + "  "
                    + DateFormat.getTimeFormat(context).format(d);
            details.append(dateStr);

            details.append('\n');
            details.append(res.getString(R.string.subject_label));
            int subjectLen = 0;
            EncodedStringValue subject = msg.getSubject();
            if (subject != null) {
                String subStr = subject.getString();
                subjectLen += subStr.length();
                details.append(subStr);
            }

            details.append('\n');
            details.append(res.getString(R.string.priority_label));
            details.append(getPriorityDescription(context, msg.getPriority()));

            details.append('\n');
            details.append(res.getString(R.string.message_size_label));
            int size = cursor.getInt(cursor.getColumnIndexOrThrow("m_size"));
            // Integer division rounds down, so 1500 bytes shows as 1, and any size under 1024 is
            // raised from 0 to 1.
            size /= 1024;
            if (size == 0) {
                size = 1;
            }
            details.append(size);
            details.append(" KB");

            return details.toString();
        }

        return ret;
    }

    private static void getMmsAddrDetail(Context context, Uri uri,
            StringBuilder fromAddress, StringBuilder toAddress,
            StringBuilder ccAddress, StringBuilder bccAddress) {
        // Address rows live under the "/addr" sub-path of the message uri.
        String addrUriStr = uri.toString() + "/addr";
        Uri addrUri = Uri.parse(addrUriStr);
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(addrUri,
                    new String[] {
                            "address",
                            "type" }, null, null, null);

            if (cursor != null) {
                // address types: 137 from, 151 to, 130 cc, 129 bcc
                while (cursor.moveToNext()) {
                    // Each address is sorted into its builder by type, and repeated addresses of
                    // one type are joined with commas, e.g. "a,b". The builders are filled in
                    // place, so callers pass in empty ones.
                    if (cursor.getInt(1) == 137) {
                        if (fromAddress.length() != 0) {
                            fromAddress.append(',');
                        }
                        fromAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == 151) {
                        if (toAddress.length() != 0) {
                            toAddress.append(',');
                        }
                        toAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == 130) {
                        if (ccAddress.length() != 0) {
                            ccAddress.append(',');
                        }
                        ccAddress.append(cursor.getString(0));
                    } else if (cursor.getInt(1) == 129) {
                        if (bccAddress.length() != 0) {
                            bccAddress.append(',');
                        }
                        bccAddress.append(cursor.getString(0));
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    static boolean isMmsSinglePageText(Context context, Uri messageUri) {
        // true if the mms has no part besides the SMIL one, or only a single text/plain part
        boolean ret = false;
        Uri partUri = Uri.parse(messageUri.toString() + "/part");
        String[] projection = new String[] {
                "ct"
        };
        // The SMIL part is excluded by content type, so the count covers only the media and text
        // parts.
        String selection = "ct!=" + "\"" + "application/smil" + "\"";
        Cursor cursor = null;
        try {
            cursor = SqliteWrapper.query(context, context.getContentResolver(), partUri,
                    projection, selection, null, null);
            if (null != cursor) {
                // no part besides the SMIL one
                if (0 == cursor.getCount()) {
                    ret = true;
                } else if (1 == cursor.getCount() && cursor.moveToFirst()
                        && "text/plain".equals(cursor.getString(0))) {
                    ret = true;
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }

        return ret;
    }

    public static boolean isMapText(String sourceText) {
        if (!TextUtils.isEmpty(sourceText) && sourceText.startsWith("[")
                && sourceText.endsWith("]")
                && sourceText.contains("https://maps.google.com/maps?ll=")
                && sourceText.contains("&spn=0.00716,0.009645&oq=j&t=m&z=15&hl=")
                && sourceText.lastIndexOf("http") == sourceText.indexOf("http")) {
            return true;
        }
        return false;
    }

    public static void startMapDialog(final Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.google_play_service_title)
                .setMessage(R.string.google_play_service_content)

                .setCancelable(true)

                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The install button tries, in order: the web store URL opened in the
                        // store app, then the market: scheme in the store app, then the web URL in
                        // any handler.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("http://play.google.com/store/apps/details?"
                                            + "id=com.google.android.gms"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            intent.setPackage("com.android.vending");
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                intent.setPackage("com.android.vending");
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e1) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("http://play.google.com/store/apps/details?"
                                                + "id=com.google.android.gms"));
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                context.startActivity(intent);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    private static String getTextMessageDetails(Context context,
            Cursor cursor, MessageItem msgItem) {
        StringBuilder details = new StringBuilder();
        Resources res = context.getResources();

        details.append(res.getString(R.string.message_type_label));
        // An mType of 0 is a plain SMS, and any other value is labelled as an IM message.
        if (msgItem.mType == 0) {
            details.append(res.getString(R.string.text_message));
        } else {
            details.append(res.getString(R.string.im_message));
        }

        details.append('\n');
        int smsType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        // Outgoing folders show the address as the recipient, and all others show it as the
        // sender.
        if (TelephonyConstant.Sms.isOutgoingFolder(smsType)) {
            details.append(res.getString(R.string.to_address_label));
        } else {
            details.append(res.getString(R.string.from_label));
        }
        details.append(getContactNameByAddress(context, msgItem.mAddress));

        details.append('\n');
        // 3: draft, 1: inbox
        if (smsType == 3) {
            details.append(res.getString(R.string.saved_label));
        } else if (smsType == 1) {
            details.append(res.getString(R.string.received_label));
        } else {
            details.append(res.getString(R.string.sent_label));
        }
        long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));

        java.util.Date d = new Date(date);
        String dateStr = DateFormat.getDateFormat(context).format(d) + "  "
                + DateFormat.getTimeFormat(context).format(d);
        details.append(dateStr);

        return details.toString();
    }

    private static String getPriorityDescription(Context context,
            int PriorityValue) {
        String Description = "";
        Resources res = context.getResources();
        // Unknown priority values are shown as low.
        switch (PriorityValue) {
            case 128:
                Description = res.getString(R.string.priority_low);
                break;
            case 129:
                Description = res.getString(R.string.priority_normal);
                break;
            case 130:
                Description = res.getString(R.string.priority_high);
                break;
            default:
                Description = res.getString(R.string.priority_low);
                break;
        }
        return Description;
    }

    static String formatTimeStampString(long when) {
        java.util.Date d = new java.util.Date(when);
        // Uses a fixed pattern that does not follow the device locale's date order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

        return sdf.format(d);
    }

    public static CharSequence formatMessage(Context context,
            String msgBody, String subject, String timestamp) {

        SpannableStringBuilder buf = new SpannableStringBuilder("");

        boolean hasSubject = !TextUtils.isEmpty(subject);

        if (hasSubject) {
            buf.append(context.getResources().getString(R.string.inline_subject, subject));
        }

        if (!TextUtils.isEmpty(msgBody)) {
            // The " - " separator appears only when there is both a subject and a body. The
            // timestamp always goes on its own line.
            if (hasSubject) {
                buf.append(" - ");
            }
            // set to enable smiley
            SmileyParser parser = SmileyParser.getInstance();
            buf.append(parser.addSmileySpans(msgBody));
        }

        if (!TextUtils.isEmpty(timestamp)) {
            buf.append("\n");
            buf.append(timestamp);
        }

        return buf;
    }

    public static void markAsRead(Context context, long threadId, Handler handler) {
        // If we have unread messages, mark them as read and cancel the notification
        String where = "read=0";
        String[] projection = new String[] {"type", "mid"};
        Uri queryuri = Uri.withAppendedPath(TelephonyConstant.MessageSummary.CONVERSION_URI,
                String.valueOf(threadId));
        Cursor c = context.getContentResolver().query(queryuri, projection, where,
                null, null);
        boolean needUpdate = true;
        // A null cursor leaves needUpdate true, so the read report, the update and the
        // notification cancel still happen.
        if (c != null) {
            try {
                needUpdate = (c.getCount() > 0);
            } finally {
                c.close();
            }
        }

        if (needUpdate) {
            // Read reports are looked up by the android thread id.
            long androidTid = TelephonyConstant.MainThreads.switch2AndroidThreadId(context,
                    threadId);
            MessageUtils.handleReadReport(context, new long[] {androidTid},
                    128, handler);
            ContentValues values = new ContentValues(2);
            values.put("read", Integer.valueOf(1));
            values.put("seen", Integer.valueOf(1));

            Uri updateUri = Uri.withAppendedPath(TelephonyConstant.MainThreads.CONTENT_URI,
                    String.valueOf(threadId));
            context.getContentResolver().update(updateUri, values, where, null);
            MessagingNotification.cancelNotification(context, 100123);
            // The notification is cancelled and the indicator refreshed only after the rows are
            // marked read and seen.
            MessagingNotification.updateNewMessageIndicator(context);
        }
    }

    public static void markAsKnown(Context context) {
        if (context == null) {
            Log.d("MessageUtils", "markAsKnown:context is null!");
            return;
        }

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        // Only the seen flag is set, so the messages stay unread. All four boxes are cleared
        // before the new-message notification is cancelled.
        values.put("seen", Integer.valueOf(1));
        resolver.update(TelephonyConstant.Sms.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.Mms.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.IM.Inbox.CONTENT_URI, values, "seen=0", null);
        resolver.update(TelephonyConstant.SPAM.CONTENT_URI, values, "seen=0", null);

        MessagingNotification.cancelNotification(context, 100123);
        MessagingNotification.updateNewMessageIndicator(context);
    }

    /**
     * Marks the unread messages under the given uri that match the given where clause as read.
     *
     * @return the number of updated rows, 0 on an illegal argument
     */
    public static int markMessages(Context context, Uri uri, String where) {
        int msgItemCount = 0;
        // A null context or uri returns 0 and logs an error, without querying.
        if ((null == context) || (null == uri)) {
            Log.e("MessageUtils", "markMessages(), Illegal argument!!!");
        } else {
            StringBuilder sWhere = new StringBuilder("");
            sWhere.append("read = 0");

            if (!TextUtils.isEmpty(where)) {
                // concatenateWhere wraps each clause in parentheses. For example, where
                // "thread_id=5" gives "(thread_id=5) AND (read = 0)", so only unread rows are
                // touched.
                sWhere = new StringBuilder(DatabaseUtils.concatenateWhere(where, sWhere.toString()));
            }

            ContentValues values = new ContentValues(1);
            values.put("read", Integer.valueOf(1));

            msgItemCount = context.getContentResolver().update(uri, values, sWhere.toString(), null);
        }

        return msgItemCount;
    }

    public static void handleReadReport(final Context context, final long[] threadIds, final int status, final Handler handler) {
        // Only unread retrieve-conf messages (m_type 132) whose rr is 128 get a report. The thread
        // ids are ANDed on as bound arguments, so two ids give "AND (thread_id=? OR thread_id=?)"
        // with the ids in selectionArgs.
        StringBuilder selectionBuilder = new StringBuilder("m_type = 132 AND read = 0 AND rr = 128");
        Log.i("MessageUtils", "threadIds " + Arrays.toString(threadIds));
        Log.i("MessageUtils", "status " + status);
        String[] selectionArgs = null;

        if (threadIds != null) {
            StringBuilder buf = new StringBuilder();
            int i = 0;

            selectionArgs = new String[threadIds.length];
            for (long threadId : threadIds) {
                if (i > 0) {
                    buf.append(" OR ");
                }
                buf.append("thread_id").append("=?");
                selectionArgs[i++] = Long.toString(threadId);
            }
            String threadIdSelection = buf.toString();
            selectionBuilder.append(" AND (" + threadIdSelection + ")");
        }
        Map<String, ReadReport> map = getReadReportMap(context, selectionBuilder.toString(),
                selectionArgs, status);
        // The map travels to the handler as msg.obj under what 1000, and it may be null.
        Message msg = Message.obtain(handler, 1000, map);
        handler.sendMessage(msg);

    }

    public static void handleReadReport(final Context context, Uri msgUri, final int status, final Handler handler) {

        String selection = "m_type = 132 AND read = 0 AND rr = 128";
        String[] selectionArgs = null;
        if (msgUri != null) {
            String messageId = msgUri.getLastPathSegment();
            if (messageId != null) {
                selection += " AND " + "m_id" + " = ?";
                selectionArgs = new String[] {messageId};
            } else {
                selection += " AND " + "m_id" + " = null";
            }
        }

        // collect read reports for the matching unread messages
        Map<String, ReadReport> map = getReadReportMap(context, selection, selectionArgs, status);

        Message msg = Message.obtain(handler, 1000, map);
        handler.sendMessage(msg);
    }

    static class ReadReport {
        public String from;
        public int status;
        public String subject;
    }

    private static Map<String, ReadReport> getReadReportMap(Context context, String selection, String[] selectionArgs, int status) {
        Map<String, ReadReport> map = null;
        Log.i("MessageUtils", "selection " + selection);
        String[] projection = new String[] {
                "_id", "m_id", "date",
                "sub", "sub_cs"
        };
        Cursor c = SqliteWrapper.query(context, context.getContentResolver(), TelephonyConstant.Mms.Inbox.CONTENT_URI,
                projection, selection, selectionArgs, null);
        if (c != null) {
            map = new HashMap<String, MessageUtils.ReadReport>();
            try {
                // Returns null both when the cursor is null and when no row matches, so the map
                // posted to the handler is either null or non-empty.
                if (c.getCount() == 0) {
                    return null;
                }

                while (c.moveToNext()) {
                    // Column 0 is _id and column 1 is m_id, following the projection order above.
                    // Reordering the projection breaks these indexes.
                    Uri uri = ContentUris.withAppendedId(TelephonyConstant.Mms.CONTENT_URI, c.getLong(0));

                    ReadReport report = new ReadReport();
                    report.from = AddressUtils.getFrom(context, uri);
                    report.status = status;
                    Log.i("MessageUtils", "report.to " + report.from);
                    Log.i("MessageUtils", "report.status " + report.status);
                    // Reports are keyed by m_id, so rows with the same m_id collapse into one, and
                    // the last row read wins.
                    map.put(c.getString(1), report);
                }
                return map;
            } finally {
                c.close();
            }
        }
        return null;
    }
}
