package com.welrerio.richmessage.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.richmessage.mms.util.SqliteWrapper;

import java.util.Calendar;
import java.util.Set;

/**
 * Content URIs of the message stores and the helpers that go with them. The app's own store has
 * the authority mms-sms-im (message summary, main threads, sms, mms, im, spam, simsms); the
 * *_ANDROID URIs, Threads, MmsSms and Carriers name the device's telephony providers.
 */
public final class TelephonyConstant {

    public static final String AUTHORITY = "mms-sms-im";

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    // message box values of the sms, im and spam tables
    private static final int MESSAGE_TYPE_INBOX = 1;
    private static final int MESSAGE_TYPE_SENT = 2;
    private static final int MESSAGE_TYPE_DRAFT = 3;
    private static final int MESSAGE_TYPE_OUTBOX = 4;
    private static final int MESSAGE_TYPE_FAILED = 5;
    private static final int MESSAGE_TYPE_QUEUED = 6;

    private TelephonyConstant() {
    }

    /**
     * Sets the box of one message row. Outgoing boxes mark it read, failed and queued unread.
     */
    private static boolean moveToFolder(Context context, Uri uri, int folder) {
        if (uri == null) {
            return false;
        }
        ContentValues values = new ContentValues(2);
        switch (folder) {
            case MESSAGE_TYPE_INBOX:
            case MESSAGE_TYPE_DRAFT:
                break;
            case MESSAGE_TYPE_SENT:
            case MESSAGE_TYPE_OUTBOX:
                values.put("read", 1);
                break;
            case MESSAGE_TYPE_FAILED:
            case MESSAGE_TYPE_QUEUED:
                values.put("read", 0);
                break;
            default:
                return false;
        }
        values.put("type", folder);
        return 1 == SqliteWrapper.update(context, context.getContentResolver(), uri, values,
                null, null);
    }

    public static final class Sms {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "sms");
        public static final Uri CONTENT_URI_ANDROID = Uri.parse("content://sms");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "inbox");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Sms.CONTENT_URI, "outbox");
        }

        public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
            return moveToFolder(context, uri, folder);
        }

        /**
         * True for the boxes a message leaves from: sent, outbox, failed and queued.
         */
        public static boolean isOutgoingFolder(int messageType) {
            return messageType == MESSAGE_TYPE_SENT || messageType == MESSAGE_TYPE_OUTBOX
                    || messageType == MESSAGE_TYPE_FAILED || messageType == MESSAGE_TYPE_QUEUED;
        }
    }

    public static final class Mms {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "mms");
        public static final Uri CONTENT_URI_ANDROID = Uri.parse("content://mms");
        public static final Uri REPORT_STATUS_URI = Uri.withAppendedPath(CONTENT_URI,
                "report-status");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "inbox");
        }

        public static final class Sent {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "sent");
        }

        public static final class Draft {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(Mms.CONTENT_URI, "drafts");
        }

        public static boolean isEmailAddress(String address) {
            return android.provider.Telephony.Mms.isEmailAddress(address);
        }
    }

    public static final class SimSms {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "simsms");
        /** The SIM store itself, served by SimSmsProvider. */
        public static final Uri CONTENT_URI_ANDROID = Uri.parse("content://simsms");
        /**
         * Writes the rows into the SIM store's table only, not onto the card (content://simsms/sync),
         * and their summary rows.
         */
        public static final Uri CONTENT_SYNC_URI = Uri.withAppendedPath(CONTENT_URI, "sync");
    }

    public static final class IM {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "im");

        public static final class Inbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(IM.CONTENT_URI, "inbox");
        }

        public static final class Outbox {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(IM.CONTENT_URI, "outbox");
        }

        public static boolean moveMessageToFolder(Context context, Uri uri, int folder) {
            return moveToFolder(context, uri, folder);
        }
    }

    public static final class SPAM {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "spam");
    }

    /**
     * One row a message of any kind (message_summary): type says which store holds it and mid
     * its id there.
     */
    public static final class MessageSummary {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "summary");
        /** Followed by the id of an sms row: the summary row of that SMS. */
        public static final Uri SMS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "sms");
        /** Followed by the id of an mms row: the summary row of that MMS. */
        public static final Uri MMS_CONTENT_URI = Uri.withAppendedPath(CONTENT_URI, "mms");
        /** Followed by a main thread id: the summary rows of that conversation. */
        public static final Uri CONVERSION_URI = Uri.withAppendedPath(CONTENT_URI, "conversation");

        private static final int TYPE_SMS = 0;
        private static final int TYPE_MMS = 1;
        private static final int TYPE_SIMSMS = 2;
        private static final int TYPE_IM = 3;
        private static final int TYPE_SPAM = 4;
        private static final int TYPE_SECURITY = 5;

        /**
         * The URI of message id in the store that type names, or null for an unknown type.
         */
        public static Uri getMessageUri(int type, long id) {
            Uri base;
            switch (type) {
                case TYPE_SMS:
                    base = Sms.CONTENT_URI;
                    break;
                case TYPE_MMS:
                    base = Mms.CONTENT_URI;
                    break;
                case TYPE_SIMSMS:
                    base = SimSms.CONTENT_URI;
                    break;
                case TYPE_IM:
                    base = IM.CONTENT_URI;
                    break;
                case TYPE_SPAM:
                    base = SPAM.CONTENT_URI;
                    break;
                case TYPE_SECURITY:
                    base = SecurityBoxProvider.CONTENT_URI;
                    break;
                default:
                    return null;
            }
            return Uri.withAppendedPath(base, String.valueOf(id));
        }

        /**
         * The start of the local day that ms falls in (grp_date): messages of one day share it.
         */
        public static long getGroupDate(long ms) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ms);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }

        /**
         * The sms status for a summary dr_stat: 0 none (-1), 1 pending (32), 4 failed (64), any
         * other value received (0).
         */
        public static int getSmsStatusFromDR(int drStat) {
            switch (drStat) {
                case 0:
                    return -1;
                case 1:
                    return 32;
                case 4:
                    return 64;
                default:
                    return 0;
            }
        }
    }

    /**
     * The app's conversations (threads of mmssms.db); tid holds the device's thread id.
     */
    public static final class MainThreads {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "threads");
        /** Deletes every conversation. */
        public static final Uri CONTENT_URI_ALL = Uri.withAppendedPath(CONTENT_URI, "all");
        /** Deletes the conversations left without messages. */
        public static final Uri OBSOLETE_THREADS_URI = Uri.withAppendedPath(CONTENT_URI, "obsolete");
        /** Queried with one recipient parameter an address: answers the thread's _id. */
        public static final Uri THREAD_ID_CONTENT_URI = Uri.withAppendedPath(BASE_URI, "threadID");

        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            Uri.Builder builder = THREAD_ID_CONTENT_URI.buildUpon();
            for (String recipient : recipients) {
                builder.appendQueryParameter("recipient", recipient);
            }
            Uri uri = builder.build();
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[] { "_id" }, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getLong(0);
                    }
                } finally {
                    cursor.close();
                }
            }
            throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
        }

        public static long switch2AndroidThreadId(Context context, long mainThreadId) {
            return lookup(context, "tid", "_id", mainThreadId);
        }

        public static long switch2MainThreadId(Context context, long androidThreadId) {
            return lookup(context, "_id", "tid", androidThreadId);
        }

        public static void saveAndroidThreadId(Context context, long mainThreadId,
                long androidThreadId) {
            ContentValues values = new ContentValues(1);
            values.put("tid", androidThreadId);
            SqliteWrapper.update(context, context.getContentResolver(),
                    Uri.withAppendedPath(CONTENT_URI, String.valueOf(mainThreadId)), values, null,
                    null);
        }

        /**
         * The column wanted of the thread whose column key equals value, or 0 if none has it.
         */
        private static long lookup(Context context, String wanted, String key, long value) {
            Uri uri = CONTENT_URI.buildUpon().appendQueryParameter("simple", "true").build();
            Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                    new String[] { wanted }, key + "=?", new String[] { String.valueOf(value) },
                    null);
            if (cursor == null) {
                return 0;
            }
            try {
                return cursor.moveToFirst() ? cursor.getLong(0) : 0;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The device's conversations.
     */
    public static final class Threads {
        public static final Uri CONTENT_URI = android.provider.Telephony.Threads.CONTENT_URI;

        public static long getOrCreateThreadId(Context context, String recipient) {
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipient);
        }

        public static long getOrCreateThreadId(Context context, Set<String> recipients) {
            return android.provider.Telephony.Threads.getOrCreateThreadId(context, recipients);
        }
    }

    public static final class MmsSms {
        public static final Uri CONTENT_CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");
    }

    public static final class Carriers {
        public static final Uri CONTENT_URI = Uri.parse("content://telephony/carriers");
    }
}
