package com.welrerio.richmessage.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.data.ContactList;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.util.HexDump;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MessageUtils {
    private static int mSyncStatus = 0;
    private static Object mLock = new Object();
    private static int mImageStatus = 1;

    private static void createAttachmentTmpDir(Context context) throws FileNotFoundException {
        String TmpFileDir = getAttachmentTmpDir(context);
        if (TmpFileDir == null) {
            Log.e("MessageUtils", "Can't get the attachment temp dif.");
            throw new FileNotFoundException("Can't get the attachment temp dif.");
        }

        // Permissions are set only when the directory is created, so an existing directory keeps
        // its mode.
        File tmpDir = new File(TmpFileDir);
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            // Make the directory readable, writable and searchable by everyone.
            setFilePermissions(tmpDir.getPath(), 0777, -1, -1);
        }
    }

    /**
     * A null name gives false. Otherwise the name is resolved inside the attachment temp
     * directory.
     */
    private static boolean checkFileExist(Context context, String fileName) {
        boolean ret = false;
        if (fileName != null) {
            File tempFile = new File(getAttachmentTmpDir(context) + "/" + fileName);
            ret = tempFile.exists();
        }
        return ret;
    }

    static String getAttachmentTmpDir(Context context) {
        return getTmpDir(context) + "/mms_open_attch";
    }

    /**
     * 160 septets and 140 bytes are both the payload of one SMS (160 × 7 bits = 1120 bits = 140
     * bytes). When septet counting throws, the UTF-16BE byte length is used instead, so 70
     * characters (140 bytes) fit and 71 (142 bytes) do not. A null body, or an encoding failure
     * that leaves byte_len at 0, counts as not too long.
     */
    static boolean isSmsBodyTooLong(Context ctx, String body) {
        if (body != null) {
            int byte_len = 0;

            try {
                int ret = countGsmSeptets(body, true);
                Log.d("MessageUtils", "septets: " + ret);
                if (ret > 160) {
                    return true;
                }
            } catch (Exception e) {
                try {
                    byte_len = body.getBytes("utf-16be").length;
                } catch (UnsupportedEncodingException e1) {
                    Log.e("MessageUtils", "Unsupported Encoding!", e1);
                }

                Log.d("MessageUtils", "bytes: " + byte_len);
                if (byte_len > 140) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the per-character septet counts from the GsmAlphabet class, looked up by reflection.
     * Any lookup or invocation failure is logged and rethrown so the caller can fall back to byte
     * counting.
     */
    static int countGsmSeptets(CharSequence s, boolean throwsException) throws Exception {
        int len = s.length();
        int ret = 0;
        int i = 0;
        try {
            Class<?> mGsmAlphabet = Class.forName("com.android.internal.telephony.GsmAlphabet");
            Class<?>[] classArray = new Class<?>[2];
            classArray[0] = char.class;
            classArray[1] = boolean.class;
            for (i = 0; i < len; i++) {
                Method m1 = mGsmAlphabet.getMethod("countGsmSeptets", classArray);
                m1.setAccessible(true);
                Object ob = m1.invoke(null, s.charAt(i), throwsException);
                ret += ((Integer) ob).intValue();
            }
            return ret;
        } catch (Exception e1) {
            Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e1.toString());
            throw e1;
        }
    }

    /**
     * Copies the first row of uri to the box chosen by viewID and returns the new URI, or null
     * when nothing was moved. The source is kept on every null path. With viewID -1, only SIM or
     * spam sources are copied, and any other source returns null. With viewID 5, no thread id is
     * set and a too-long body returns null.
     */
    static Uri moveSingleSms(final Context context, final Uri uri, final long viewID) {
        Uri ret = null;
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String service_center = c.getString(c.getColumnIndex("service_center"));
                    String address = c.getString(c.getColumnIndex("address"));
                    String body = c.getString(c.getColumnIndex("body"));
                    long date = c.getLong(c.getColumnIndex("date"));
                    long date_sent = c.getLong(c.getColumnIndex("date_sent"));
                    int type = c.getInt(c.getColumnIndex("type"));
                    int read = c.getInt(c.getColumnIndex("read"));
                    int reply_path_present = c.getInt(c.getColumnIndex("reply_path_present"));

                    ContentValues value = new ContentValues();
                    value.put("address", address);
                    if (viewID != 5L) {
                        // For phone sms and spam sms, need setup thread id
                        value.put("thread_id", TelephonyConstant.Threads.getOrCreateThreadId(context, address));
                    }
                    value.put("date", date);
                    value.put("date_sent", date_sent);
                    value.put("read", read);
                    // Stored as a boolean: any positive value becomes true.
                    value.put("reply_path_present", reply_path_present > 0 ? true : false);
                    value.put("type", type);
                    value.put("body", body);
                    value.put("service_center", service_center);

                    if (viewID == -1L) {
                        if (uri.toString().startsWith(TelephonyConstant.SimSms.CONTENT_URI.toString()) ||
                                uri.toString().startsWith(TelephonyConstant.SPAM.CONTENT_URI.toString())) {
                            ret = context.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, value);
                        }
                    } else if (viewID == 5L) {
                        // Too long text SMS, not move to SIM card, keep on Phone
                        if (isSmsBodyTooLong(context, body)) {
                            return null;
                        }

                        ret = context.getContentResolver().insert(TelephonyConstant.SimSms.CONTENT_URI, value);
                    } else {
                        if (uri.toString().startsWith(TelephonyConstant.SPAM.CONTENT_URI.toString())) {
                            // Rows from spam are given type 1 when moved to this destination.
                            value.put("type", 1);
                        }
                        ret = context.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, value);
                    }

                    if (ret != null) {
                        // The source row is deleted only after the insert returned a URI. Deleting
                        // first would lose the message whenever the insert fails.
                        context.getContentResolver().delete(uri, null, null);
                    } else {
                        Log.e("MessageUtils", "Move SMS from SIM Card to phone failed!!!");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * msg_type 0 moves to box 5 only when isNoSim is false and the summary row's mid has no comma.
     * msg_type 2 moves with -1. Any other type returns without moving. The toast and the updateUI
     * post happen only on success, so handler must be non-null then.
     */
    public static void moveSingleMessage(final Context ctx, int msg_type, final Uri uri,
                                         Handler handler, Runnable updateUI) {
        int dstMessageBox;
        boolean isMultiAddr = false;

        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (msg_type == 0) {
                        Cursor cursor = ctx.getContentResolver().query(uri, new String[]{"thread_id", "date"}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            long thread_id = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id"));
                            long date = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
                            // The summary row is matched by thread id and date, and only its first
                            // match is checked. A comma in mid marks a message with several
                            // addresses.
                            Cursor cur = ctx.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, new String[]{"mid"}, "thread_id = " + thread_id + " AND date = " + date, null, null);
                            if (cur != null && cur.moveToFirst()) {
                                String mid = cur.getString(cur.getColumnIndexOrThrow("mid"));
                                if (mid.contains(",")) {
                                    isMultiAddr = true;
                                } else {
                                    isMultiAddr = false;
                                }
                            }

                            if (cur != null) {
                                cur.close();
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else if (msg_type == 1) {
                        return;
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        if (msg_type == 0 && !isNoSim(ctx) && !isMultiAddr) {
            dstMessageBox = 5;
        } else if (msg_type == 2) {
            dstMessageBox = -1;
        } else {
            return;
        }

        Uri ret = moveSingleSms(ctx, uri, dstMessageBox);
        if (ret != null) {
            Toast.makeText(ctx, R.string.success_move_msg, Toast.LENGTH_SHORT).show();
            handler.post(updateUI);
        }
    }

    /**
     * Returns true only if every id moved, so an empty array gives true (0 == 0). A failure does
     * not stop the loop, and earlier moves stay done. type is passed to moveSingleSms as the
     * destination view.
     */
    public static boolean moveMultiMessages(Context ctx, long[] msgIds, long viewID, int type) {
        boolean ret = false;
        int okCount = 0;
        for (Long id : msgIds) {
            Uri uri;
            if (type == 5) {
                uri = TelephonyConstant.MessageSummary.getMessageUri(0, id);
                if (moveSingleSms(ctx, uri, type) != null) {
                    okCount += 1;
                }
            } else {
                uri = TelephonyConstant.MessageSummary.getMessageUri(2, id);
                if (moveSingleSms(ctx, uri, type) != null) {
                    okCount += 1;
                }
            }
        }

        if (okCount == msgIds.length) {
            ret = true;
        }
        return ret;
    }

    /**
     * Reads every id from message URI kind 4 and moves it with type as the destination. Returns
     * true only if all moved, and true for an empty array.
     */
    public static boolean moveSpamMessages(Context ctx, long[] msgIds, long viewID, int type) {
        boolean ret = false;
        int okCount = 0;
        for (Long id : msgIds) {
            Uri uri;
            uri = TelephonyConstant.MessageSummary.getMessageUri(4, id);
            if (moveSingleSms(ctx, uri, type) != null) {
                okCount += 1;
            }
        }

        if (okCount == msgIds.length) {
            ret = true;
        }
        return ret;
    }

    public static boolean loadAllMessagesFromSim(Context context) {
        if (context == null) {
            Log.w("MessageUtils", "loadAllMessagesFromSim(), Illegal argument, context == null!");
            mSyncStatus = 0;
            return false;
        }

        // Status 2 is set while loading and 1 once finished. Either returns true without
        // reloading, so only another status, such as the initial 0 or a value from setSyncStatus,
        // starts a load.
        switch (mSyncStatus) {
            case 2:
                return true;
            case 1:
                return true;
        }

        synchronized (mLock) {
            mSyncStatus = 2;

            // The sync table is cleared before reinserting, so rows from an earlier load are not
            // duplicated.
            context.getContentResolver().delete(TelephonyConstant.SimSms.CONTENT_SYNC_URI, null, null);

            ArrayList<SmsMessage> messages = null;
            try {
                Class<?> mSmsManagerClass = Class.forName("android.telephony.SmsManager");
                Method m = mSmsManagerClass.getMethod("getAllMessagesFromIcc");
                messages = (ArrayList<SmsMessage>) m.invoke(null);
            } catch (Exception e) {
                Log.e("MessageUtils", "when SmsMessage.createFromPdu, get error=" + e.toString());
                return false;
            }

            int count = messages.size();
            // An empty SIM still marks the load as finished, so later calls do not read the card
            // again. The notification is not updated in this case.
            if (count <= 0) {
                Log.w("MessageUtils", "loadAllMessagesFromSim() failed, no record in database.");
                mSyncStatus = 1;
                return false;
            }

            SmsMessage sms = null;
            for (int i = 0; i < count; i++) {
                sms = (SmsMessage) messages.get(i);
                if (sms != null) {
                    insertSimMessage(context, TelephonyConstant.SimSms.CONTENT_SYNC_URI, sms);
                }
            }

            mSyncStatus = 1;
        }

        MessagingNotification.updateNewMessageIndicator(context);

        return true;
    }

    /**
     * Acts only when mImageStatus is 0, and resets it to 1, so each arming yields at most one
     * lookup. date_added is in seconds, hence the division of the clock by 1000. Returns the
     * newest image only if it is under 7200 s old: added 3600 s ago gives a URI, and exactly 7200
     * s ago gives null.
     */
    public static Uri updateRecentImage(Context context) {
        Uri ret = null;
        if (mImageStatus == 0) {
            mImageStatus = 1;

            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor c = context.getContentResolver().query(baseUri, null,
                    null, null, "date_added DESC");
            try {
                if (c != null && c.moveToFirst()) {
                    long imageID = c.getLong(c.getColumnIndexOrThrow("_id"));
                    long imageDateAdded = c.getLong(c.getColumnIndexOrThrow("date_added"));
                    long now = System.currentTimeMillis() / 1000;

                    if ((now - imageDateAdded) < 2 * 60 * 60) {
                        ret = Uri.withAppendedPath(baseUri, "" + imageID);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return ret;
    }

    /**
     * SIM status values not listed below leave type and read at 0. The PDU is stored as a hex
     * string.
     */
    private static void insertSimMessage(Context context, Uri uri, SmsMessage sms) {
        int simsms_id = sms.getIndexOnIcc();
        String address = sms.getDisplayOriginatingAddress();
        int person = 0;
        long date = sms.getTimestampMillis();
        long date_sent = sms.getTimestampMillis();
        sms.getStatus();
        int read = 0;
        int type = 0;
        boolean reply_path_present = sms.isReplyPathPresent();
        String subject = sms.getPseudoSubject();
        String body = sms.getDisplayMessageBody();
        String service_center = sms.getServiceCenterAddress();

        // Map the status on the SIM card to the read flag and message box
        int simstat = sms.getStatusOnSim();
        switch (simstat) {
            case 1:
                type = 1;
                read = 1;
                break;
            case 3:
                read = 0;
                type = 1;
                break;
            case 5:
                type = 2;
                read = 1;
                break;
            case 7:
                type = 5;
                read = 1;
                break;
            default:
                break;
        }

        // When the SIM gives no timestamp, the current time plus the SIM index is used, so
        // messages read in the same millisecond still get distinct dates: index 3 gives now + 3.
        // date_sent keeps the raw timestamp.
        if (date <= 0) {
            date = System.currentTimeMillis() + simsms_id;
        }

        ContentValues value = new ContentValues();
        value.put("simsms_id", simsms_id);
        value.put("address", address);
        value.put("person", person);
        value.put("date", date);
        value.put("date_sent", date_sent);
        value.put("read", read);
        value.put("type", type);
        value.put("reply_path_present", reply_path_present);
        value.put("subject", subject);
        value.put("body", body);
        value.put("service_center", service_center);
        value.put("pdu", HexDump.toHexString(sms.getPdu()));
        context.getContentResolver().insert(uri, value);
    }

    public static int getSyncStatus() {
        return mSyncStatus;
    }

    /**
     * Setting a status other than 1 or 2 lets the next loadAllMessagesFromSim read the SIM again.
     */
    public static void setSyncStatus(int sync_status) {
        mSyncStatus = sync_status;
    }

    /**
     * Always returns false.
     */
    public static boolean getSimFdnEnabled() {
        boolean ret = false;
        return ret;
    }


    /**
     * @param context
     * @param smsThreadId
     * @return the address from the normal thread table (mms-sms).
     */
    public static String getAddressByAndroidThreadId(Context context, long smsThreadId) {
        return getAddressByThreadType(context, smsThreadId, false);
    }

    /**
     * @param context
     * @param mainThreadId
     * @return the address from the main thread table.
     */
    public static String getAddressByMainThreadId(Context context, long mainThreadId) {
        return getAddressByThreadType(context, mainThreadId, true);
    }

    /**
     * An address is returned only when exactly one thread row matches and it resolves to a
     * non-empty string. Otherwise the result is null.
     */
    private static String getAddressByThreadType(Context context, long threadId, boolean isMainThread) {
        String address = null;
        String[] projection = new String[] {
                "recipient_ids"
        };
        Uri.Builder uriBuilder = null;
        if (isMainThread) {
            uriBuilder = TelephonyConstant.MainThreads.CONTENT_URI.buildUpon();
        } else {
            uriBuilder = TelephonyConstant.Threads.CONTENT_URI.buildUpon();
        }
        uriBuilder.appendQueryParameter("simple", "true");
        String selection = "_id=" + threadId;

        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(),
                uriBuilder.build(), projection, selection, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                address = getRecipientsByIds(context, cursor.getString(0), isMainThread);
                if (!TextUtils.isEmpty(address)) {
                    return address;
                }
            }
        } finally {
            cursor.close();
        }

        return null;
    }

    private static String getRecipientsByIds(Context context, String recipientIds, boolean isMainThread) {
        if(!TextUtils.isEmpty(recipientIds)) {
            StringBuilder addressBuf = extractIdsToAddresses(context, recipientIds, isMainThread);
            if(addressBuf != null) {
                return addressBuf.toString();
            }
        }
        return "";
    }


    /**
     * recipients holds space-separated ids, each resolved through the canonical-address table of
     * the chosen provider. Ids with no row, or whose query throws IllegalStateException, are
     * skipped. Ids "3 7" yield "a,b". Returns null when no address was found.
     */
    private static StringBuilder extractIdsToAddresses(Context context, String recipients, boolean isMainThread) {
        StringBuilder addressBuf = new StringBuilder();
        String[] recipientIds = recipients.split(" ");
        for (String id : recipientIds) {
            Uri uri = null;
            if (isMainThread) {
                uri = Uri.parse("content://mms-sms-im/canonical-address/" + id);
            } else {
                uri = Uri.parse("content://mms-sms/canonical-address/" + id);
            }
            try {
                Cursor c = SqliteWrapper.query(context, context.getContentResolver(),
                        uri, null, null, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            addressBuf.append(c.getString(c.getColumnIndexOrThrow("address")));
                            addressBuf.append(",");
                        }
                    } finally {
                        c.close();
                    }
                }
            } catch (IllegalStateException e) {
                Log.e("MessageUtils", " throw IllegalStateException e when query " + e + ",  query uri is " + uri );
            }

        }
        // Removes the trailing comma added after the last address.
        return addressBuf.length() == 0 ? null : addressBuf.deleteCharAt(addressBuf.length() -1);
    }

    /**
     * Counts the space-separated recipient ids of the first matching thread row. Returns 0 when
     * the cursor is null or empty.
     */
    public static int getSmsBroadcastCount(Context context, long a_thread_id) {
        int ret = 0;
        Uri uri = TelephonyConstant.Threads.CONTENT_URI;
        uri = uri.buildUpon().appendQueryParameter("simple",
                "true")
                .build();
        String selection = "_id = " + a_thread_id;

        Cursor peopleCursor = context.getContentResolver().query(uri,
                new String[]{
                        "recipient_ids"
                },
                selection, null,
                null);

        try {
            if (peopleCursor != null) {
                if (peopleCursor.getCount() == 0) {
                    return ret;
                }
                peopleCursor.moveToFirst();
                String recipientid = peopleCursor.getString(0);

                String[] arrRecipientid = recipientid.split(" ");
                return arrRecipientid.length;
            }
        } finally {
            if (peopleCursor != null) {
                peopleCursor.close();
            }
        }

        return ret;
    }

    /**
     * Joins, with ';', the addresses of every summary row with this thread, date and msg_box 5.
     * Returns null when none match.
     */
    private static String getBroadcastAddress(final Context context, long threadId, long date) {
        String ret = null;
        String selection = "thread_id = " + threadId + " and " + "date" + " = " + date
                + " and " + "msg_box" + " = " + 5;

        Cursor cur = null;

        try {
            cur = context.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI, new String[]{"address"}, selection, null, null);
            if (cur != null && cur.moveToFirst()) {
                do {
                    if (TextUtils.isEmpty(ret)) {
                        ret = cur.getString(0);
                    } else {
                        // ';' joins addresses, the separator getThreadIdByAddress checks for
                        // first.
                        ret += ";" + cur.getString(0);
                    }
                } while (cur.moveToNext());
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return ret;
    }

    /**
     * "Name <123 456>" gives "123456". Without both brackets, only the spaces are removed. When
     * '>' comes before '<', as in "a>b<c", substring throws, and the caught exception leaves "" as
     * the result. Null or empty input also gives "".
     */
    public static String getPhoneNumberDecorater(String decoratedPhoneNumber) {
        String number = "";
        if (TextUtils.isEmpty(decoratedPhoneNumber)) {
            return number;
        }
        try {
            if (decoratedPhoneNumber.contains("<") && decoratedPhoneNumber.contains(">")) {
                number = decoratedPhoneNumber.substring(decoratedPhoneNumber.indexOf("<") + 1,
                        decoratedPhoneNumber.indexOf(">") ).replace(" ", "");
            } else {
                number = decoratedPhoneNumber.replace(" ", "");
            }
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("MessageUtils", "StringIndexOutOfBoundsException" + e + ", number = " + number);
        }

        return number;
    }

    public static String getContactNameByAddress(Context context, String address) {
        if (address == null || address.length() == 0) {
            return context.getString(R.string.anonymous_recipient);
        } else {
            // Names are looked up with a default limit of 50 numbers.
            return getContactNameByAddress(context, address, 50);
        }
    }

    /**
     * "..." is appended only when more contacts come back than numLimit. A null or empty address
     * gives the anonymous label.
     */
    public static String getContactNameByAddress(Context context, String address, int numLimit) {
        String contactName = "";
        if (address == null || address.length() == 0) {
            contactName = context.getString(R.string.anonymous_recipient);
        } else {
            ContactList contactList = ContactList.getByNumbers(address, true, true, numLimit);
            if (contactList.size() > numLimit) {
                contactName = contactList.formatNames(",") + "...";
            } else {
                contactName = contactList.formatNames(",");
            }

        }
        return contactName;
    }

    /**
     * Runs the lookup on a new thread. A message is sent, with what = whatIndex and obj = the
     * list, only when the list is non-empty, so callers must not rely on a reply.
     */
    public static void getContactNameByAddressInThread(Context context, final String address, final int numLimit, final Handler handler, final int whatIndex) {

        new Thread() {
            @Override
            public void run() {
                ContactList contactList = ContactList.getByNumbers(address, true, true, numLimit);
                if (contactList.size() >0) {
                    Message message = Message.obtain(handler, whatIndex, contactList);
                    message.sendToTarget();
                }
            }
        }.start();
    }


    /**
     * If any ';' is present, the address is split only on ';', so commas stay inside entries.
     * Otherwise it is split on ','. Null input returns 0. The thread comes from the main thread
     * table.
     */
    public static long getThreadIdByAddress(Context context, String address) {
        long threadId = 0;
        String[] addrs;
        if(context == null || address == null) {
            Log.e("MessageUtils", "getThreadIdByAddress() -- param is null");
            return 0;
        }

        if(address.indexOf(";") != -1) {
            addrs = address.split(";");
        } else {
            addrs = address.split(",");
        }
        if(addrs != null) {
            threadId = getOrCreateThreadId(context, addrs);
        } else {
            Log.e("MessageUtils", "getThreadIdByAddress() -- addrs is null");
        }
        return threadId;
    }

    /**
     * Same splitting as getThreadIdByAddress, but the thread comes from the Android thread table.
     */
    public static long getAndroidThreadIdByAddress(Context context, String address) {
        long threadId = 0;
        String[] addrs;
        if(context == null || address == null) {
            Log.e("MessageUtils", "getThreadIdByAddress() -- param is null");
            return 0;
        }

        if(address.indexOf(";") != -1) {
            addrs = address.split(";");
        } else {
            addrs = address.split(",");
        }
        if(addrs != null) {
            threadId = getOrCreateAndroidThreadId(context, addrs);
        } else {
            Log.e("MessageUtils", "getThreadIdByAddress() -- addrs is null");
        }
        return threadId;
    }

    /**
     * The insert-or-edit screen is opened only when the contacts package is installed. An email
     * address goes in "email", anything else in "phone". Otherwise a toast shows, with %s replaced
     * by the package name string.
     */
    public static void saveContact(Context context, String address) {
        if (isExistApp(context, "com.android.contacts")) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType("vnd.android.cursor.item/person");
            if (TelephonyConstant.Mms.isEmailAddress(address)) {
                intent.putExtra("email", address);
            } else {
                intent.putExtra("phone", address);
            }
            context.startActivity(intent);
        } else {
            String temp =context.getResources().getString(R.string.app_not_exists);
            String temp_pkg = context.getResources().getString(R.string.contact_pkg_name);
            Toast.makeText(context, temp.replace("%s",temp_pkg), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Build and query recipient Ids
     */
    public static long getOrCreateThreadId(Context context, String[] numbers) {
        long threadId = 0;
        HashSet<String> recipients = new HashSet<String>();
        recipients.addAll(Arrays.asList(numbers));
        try {
            threadId = TelephonyConstant.MainThreads.getOrCreateThreadId(context, recipients);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return threadId;
    }

    /**
     * Duplicate numbers collapse in the HashSet. An IllegalArgumentException yields thread id 0.
     */
    public static long getOrCreateAndroidThreadId(Context context, String[] numbers) {
        long threadId = 0;
        HashSet<String> recipients = new HashSet<String>();
        recipients.addAll(Arrays.asList(numbers));
        try {
            threadId = TelephonyConstant.Threads.getOrCreateThreadId(context, recipients);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return threadId;
    }

}
