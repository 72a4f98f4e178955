package com.welrerio.richmessage.providers;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's message store, authority mms-sms-im, over mmssms.db (MmsSmsDatabaseHelper).
 * sms and mms rows live in the device's store (content://sms, content://mms) and simsms rows in
 * SimSmsProvider: their paths are passed on, and the summary row of each sms and simsms is written
 * here.
 * im and spam rows, the message summary, the main threads and their canonical addresses are kept
 * in mmssms.db; an im row gets a summary row too, a spam row none.
 */
public class MmsSmsImProvider extends ContentProvider {
    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int MMS = 3;
    private static final int SIMSMS = 4;
    private static final int IM = 5;
    private static final int IM_ID = 6;
    private static final int SPAM = 7;
    private static final int SPAM_ID = 8;
    private static final int SUMMARY = 9;
    private static final int SUMMARY_ID = 10;
    private static final int SUMMARY_TYPE = 11;
    private static final int SUMMARY_TYPE_ID = 12;
    private static final int SUMMARY_CONVERSATION = 13;
    private static final int THREADS = 14;
    private static final int THREAD_ID = 15;
    private static final int THREADS_ALL = 16;
    private static final int THREADS_OBSOLETE = 17;
    private static final int THREAD_FOR_RECIPIENTS = 18;
    private static final int CANONICAL_ADDRESS = 19;
    private static final int CANONICAL_ADDRESSES = 20;

    // summary type of a row: which store holds the message
    private static final int TYPE_SMS = 0;
    private static final int TYPE_MMS = 1;
    private static final int TYPE_SIM = 2;
    private static final int TYPE_IM = 3;

    private static final Uri BASE_URI = Uri.parse("content://" + TelephonyConstant.AUTHORITY);
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft",
            "outbox", "failed", "queued");
    private static final String[] SUMMARY_COLUMNS = { "address", "date", "date_sent", "read",
            "seen", "subject", "sr_stat", "file_uri", "mimetype", "grp_from" };

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = TelephonyConstant.AUTHORITY;
        MATCHER.addURI(a, "sms", SMS);
        MATCHER.addURI(a, "sms/#", SMS_ID);
        MATCHER.addURI(a, "sms/*", SMS);
        MATCHER.addURI(a, "sms/*/#", SMS_ID);
        MATCHER.addURI(a, "mms", MMS);
        MATCHER.addURI(a, "mms/*", MMS);
        MATCHER.addURI(a, "mms/*/*", MMS);
        MATCHER.addURI(a, "mms/*/*/*", MMS);
        MATCHER.addURI(a, "simsms", SIMSMS);
        MATCHER.addURI(a, "simsms/*", SIMSMS);
        MATCHER.addURI(a, "simsms/*/*", SIMSMS);
        MATCHER.addURI(a, "im", IM);
        MATCHER.addURI(a, "im/#", IM_ID);
        MATCHER.addURI(a, "im/*", IM);
        MATCHER.addURI(a, "im/*/#", IM_ID);
        MATCHER.addURI(a, "spam", SPAM);
        MATCHER.addURI(a, "spam/#", SPAM_ID);
        MATCHER.addURI(a, "summary", SUMMARY);
        MATCHER.addURI(a, "summary/#", SUMMARY_ID);
        MATCHER.addURI(a, "summary/sms", SUMMARY_TYPE);
        MATCHER.addURI(a, "summary/mms", SUMMARY_TYPE);
        MATCHER.addURI(a, "summary/sms/#", SUMMARY_TYPE_ID);
        MATCHER.addURI(a, "summary/mms/#", SUMMARY_TYPE_ID);
        MATCHER.addURI(a, "summary/conversation/#", SUMMARY_CONVERSATION);
        MATCHER.addURI(a, "threads", THREADS);
        MATCHER.addURI(a, "threads/#", THREAD_ID);
        MATCHER.addURI(a, "threads/all", THREADS_ALL);
        MATCHER.addURI(a, "threads/obsolete", THREADS_OBSOLETE);
        MATCHER.addURI(a, "threadID", THREAD_FOR_RECIPIENTS);
        MATCHER.addURI(a, "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI(a, "canonical-addresses", CANONICAL_ADDRESSES);
    }

    private MmsSmsDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = MmsSmsDatabaseHelper.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = MATCHER.match(uri);
        switch (match) {
            case SMS:
            case SMS_ID:
            case MMS:
            case SIMSMS:
                return resolver().query(deviceUri(uri), projection, selection, selectionArgs,
                        sortOrder);
            case THREAD_FOR_RECIPIENTS: {
                long id = getOrCreateThreadId(db(), uri.getQueryParameters("recipient"));
                return db().rawQuery("SELECT _id FROM threads WHERE _id=?",
                        new String[] { String.valueOf(id) });
            }
            default:
                break;
        }
        Target t = target(uri, match);
        if (t == null) {
            return null;
        }
        Cursor c = db().query(t.table, projection, and(t.where, selection), selectionArgs, null,
                null, sortOrder);
        c.setNotificationUri(resolver(), BASE_URI);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = values == null ? new ContentValues() : new ContentValues(values);
        Uri result;
        switch (MATCHER.match(uri)) {
            case SMS:
                result = insertSms(uri, values);
                break;
            case MMS:
                result = outerUri(resolver().insert(deviceUri(uri), values));
                break;
            case SIMSMS:
                result = outerUri(resolver().insert(deviceUri(uri), values));
                if (result != null) {
                    ContentValues summary = toSummary(values, TYPE_SIM);
                    summary.put("type", TYPE_SIM);
                    summary.put("mid", result.getLastPathSegment());
                    insertSummary(summary);
                }
                break;
            case IM:
                result = insertIm(uri, values);
                break;
            case SPAM:
                long spamId = db().insert("spam", null, values);
                result = spamId < 0 ? null
                        : ContentUris.withAppendedId(TelephonyConstant.SPAM.CONTENT_URI, spamId);
                break;
            case SUMMARY:
                result = insertSummary(values);
                break;
            case SUMMARY_TYPE_ID: {
                int type = summaryType(uri);
                ContentValues summary = toSummary(values, type);
                summary.put("type", type);
                summary.put("mid", uri.getLastPathSegment());
                if (values.containsKey("thread_id")) {
                    summary.put("thread_id", values.getAsLong("thread_id"));
                }
                result = insertSummary(summary);
                break;
            }
            case CANONICAL_ADDRESSES:
                long addrId = db().insert("canonical_addresses", null, values);
                result = addrId < 0 ? null : ContentUris.withAppendedId(uri, addrId);
                break;
            default:
                return null;
        }
        if (result != null) {
            notifyChange(uri);
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        boolean broadcast = "true".equals(uri.getQueryParameter("broadcast"));
        int count;
        switch (match) {
            case SMS:
            case SMS_ID:
            case MMS:
            case SIMSMS: {
                int type = match == MMS ? TYPE_MMS : match == SIMSMS ? TYPE_SIM : TYPE_SMS;
                ContentValues device = deviceValues(values, broadcast);
                Uri target = deviceUri(uri);
                List<String> ids = ids(resolver().query(target, new String[] { "_id" },
                        selection, selectionArgs, null));
                count = resolver().update(target, device, selection, selectionArgs);
                if (count > 0) {
                    ContentValues summary = toSummary(values, type);
                    if (broadcast) {
                        summary.remove("address");
                    }
                    updateSummaryOf(type, ids, summary);
                }
                break;
            }
            case IM:
            case IM_ID: {
                Target t = target(uri, match);
                if (t == null) {
                    return 0;
                }
                String where = and(t.where, selection);
                List<String> ids = ids(db().query("im", new String[] { "_id" }, where,
                        selectionArgs, null, null, null));
                count = db().update("im", values, where, selectionArgs);
                updateSummaryOf(TYPE_IM, ids, toSummary(values, TYPE_IM));
                break;
            }
            case SUMMARY_TYPE:
            case SUMMARY_TYPE_ID: {
                ContentValues summary = toSummary(values, summaryType(uri));
                if (broadcast) {
                    summary.remove("address");
                }
                if (values.containsKey("thread_id")) {
                    summary.put("thread_id", values.getAsLong("thread_id"));
                }
                Target t = target(uri, match);
                count = db().update(t.table, summary, and(t.where, selection), selectionArgs);
                break;
            }
            case THREAD_ID:
                if (values.containsKey("read") || values.containsKey("seen")) {
                    count = updateMessagesOfThread(uri.getLastPathSegment(), values, selection,
                            selectionArgs);
                    break;
                }
                // fall through: the thread row's own columns, such as tid
            default: {
                Target t = target(uri, match);
                if (t == null) {
                    return 0;
                }
                count = db().update(t.table, values, and(t.where, selection), selectionArgs);
                break;
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case SMS:
            case SMS_ID:
            case MMS: {
                String mids = uri.getQueryParameter("mids");
                if (mids != null) {
                    selection = and(idsIn(mids), selection);
                }
                Uri target = deviceUri(uri);
                int type = match == MMS ? TYPE_MMS : TYPE_SMS;
                List<String> ids = ids(resolver().query(target, new String[] { "_id" },
                        selection, selectionArgs, null));
                count = resolver().delete(target, selection, selectionArgs);
                if (count > 0) {
                    removeFromSummary(type, ids);
                }
                break;
            }
            case SIMSMS:
                resolver().delete(deviceUri(uri), selection, selectionArgs);
                // the SIM store (in this database) tells no count: the summary rows of what is
                // no longer in it go
                count = db().delete("message_summary", "type=" + TYPE_SIM
                        + " AND CAST(mid AS INTEGER) NOT IN (SELECT _id FROM simsms)", null);
                break;
            case IM:
            case IM_ID: {
                Target t = target(uri, match);
                if (t == null) {
                    return 0;
                }
                String where = and(t.where, selection);
                List<String> ids = ids(db().query("im", new String[] { "_id" }, where,
                        selectionArgs, null, null, null));
                count = db().delete("im", where, selectionArgs);
                removeFromSummary(TYPE_IM, ids);
                break;
            }
            case THREADS:
            case THREAD_ID:
            case THREADS_ALL:
                count = deleteThreads(target(uri, match).where, selection, selectionArgs);
                break;
            case THREADS_OBSOLETE:
                count = db().delete("threads",
                        "_id NOT IN (SELECT DISTINCT thread_id FROM message_summary)", null);
                break;
            default: {
                Target t = target(uri, match);
                if (t == null) {
                    return 0;
                }
                count = db().delete(t.table, and(t.where, selection), selectionArgs);
                break;
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Stores the sms in the device's store, then its summary row in the main thread of its
     * address. With broadcast=true, thread_id is the main thread and tid the device's, and a
     * summary row of the same thread, date and box takes the new address and id on.
     */
    private Uri insertSms(Uri uri, ContentValues values) {
        boolean broadcast = "true".equals(uri.getQueryParameter("broadcast"));
        Long mainThread = broadcast ? values.getAsLong("thread_id") : null;
        Uri rowUri = resolver().insert(deviceUri(uri), deviceValues(values, broadcast));
        if (rowUri == null) {
            return null;
        }
        long id = ContentUris.parseId(rowUri);
        ContentValues row = new ContentValues();
        Cursor c = resolver().query(rowUri, null, null, null, null);
        try {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            DatabaseUtils.cursorRowToContentValues(c, row);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String address = row.getAsString("address");
        SQLiteDatabase db = db();
        long threadId = mainThread != null ? mainThread
                : getOrCreateThreadId(db, Arrays.asList(TextUtils.isEmpty(address) ? ""
                        : address));
        Long deviceThread = row.getAsLong("thread_id");
        if (deviceThread != null && deviceThread > 0) {
            db.execSQL("UPDATE threads SET tid=? WHERE _id=?",
                    new Object[] { deviceThread, threadId });
        }
        ContentValues summary = toSummary(row, TYPE_SMS);
        summary.put("type", TYPE_SMS);
        summary.put("mid", String.valueOf(id));
        summary.put("thread_id", threadId);
        Cursor same = broadcast ? db.query("message_summary", new String[] { "_id", "mid",
                "address" }, "type=0 AND thread_id=? AND date=? AND msg_box=?", new String[] {
                String.valueOf(threadId), row.getAsString("date"), row.getAsString("type") },
                null, null, null) : null;
        try {
            if (same != null && same.moveToFirst()) {
                ContentValues merged = new ContentValues();
                merged.put("mid", same.getString(1) + "," + id);
                merged.put("address", same.getString(2) + "," + address);
                db.update("message_summary", merged, "_id=" + same.getLong(0), null);
            } else {
                insertSummary(summary);
            }
        } finally {
            if (same != null) {
                same.close();
            }
        }
        return ContentUris.withAppendedId(TelephonyConstant.Sms.CONTENT_URI, id);
    }

    /**
     * Stores the im row in the main thread of its address, in the box its path names unless the
     * values give one, with its summary row.
     */
    private Uri insertIm(Uri uri, ContentValues values) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() > 1) {
            int box = SMS_BOXES.indexOf(seg.get(1));
            if (box <= 0) {
                return null;
            }
            if (!values.containsKey("type")) {
                values.put("type", box);
            }
        }
        String address = values.getAsString("address");
        SQLiteDatabase db = db();
        long threadId = getOrCreateThreadId(db, Arrays.asList(address == null ? "" : address));
        values.put("thread_id", threadId);
        long id = db.insert("im", null, values);
        if (id < 0) {
            return null;
        }
        ContentValues summary = toSummary(values, TYPE_IM);
        summary.put("type", TYPE_IM);
        summary.put("mid", String.valueOf(id));
        summary.put("thread_id", threadId);
        insertSummary(summary);
        return ContentUris.withAppendedId(TelephonyConstant.IM.CONTENT_URI, id);
    }

    private Uri insertSummary(ContentValues values) {
        if (!values.containsKey("grp_date") && values.containsKey("date")) {
            values.put("grp_date",
                    TelephonyConstant.MessageSummary.getGroupDate(values.getAsLong("date")));
        }
        long id = db().insert("message_summary", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(
                TelephonyConstant.MessageSummary.CONTENT_URI, id);
    }

    /**
     * The summary columns for the sms- or im-style values that callers give: body is text_body,
     * type the box (msg_box) and an sms status its delivery state (dr_stat).
     */
    private static ContentValues toSummary(ContentValues values, int type) {
        ContentValues summary = new ContentValues();
        for (String column : SUMMARY_COLUMNS) {
            if (values.containsKey(column)) {
                summary.put(column, values.getAsString(column));
            }
        }
        if (values.containsKey("body")) {
            summary.put("text_body", values.getAsString("body"));
        }
        if (type == TYPE_MMS) {
            summary.remove("date");
            if (values.containsKey("msg_box")) {
                summary.put("msg_box", values.getAsInteger("msg_box"));
            }
        } else if (values.containsKey("type")) {
            summary.put("msg_box", values.getAsInteger("type"));
        }
        if (type == TYPE_SMS && values.getAsInteger("type") != null) {
            // a failed sms (box 5) is a failed send, as an mms of st 130
            summary.put("sr_stat", values.getAsInteger("type") == 5 ? 130 : 0);
        }
        if (type == TYPE_SMS && values.getAsInteger("status") != null) {
            summary.put("dr_stat", drStatus(values.getAsInteger("status")));
        }
        if (summary.containsKey("date")) {
            summary.put("grp_date",
                    TelephonyConstant.MessageSummary.getGroupDate(summary.getAsLong("date")));
        }
        return summary;
    }

    /**
     * The summary dr_stat of an sms status, the reverse of MessageSummary.getSmsStatusFromDR:
     * none (-1) 0, pending (32) 1, failed (64) 4, received 2.
     */
    private static int drStatus(int status) {
        switch (status) {
            case -1:
                return 0;
            case 32:
                return 1;
            case 64:
                return 4;
            default:
                return 2;
        }
    }

    /** The summary rows of the messages of one type whose id mid holds, alone or among others. */
    private static String summaryOf(int type, String id) {
        id = id.replaceAll("[^0-9]", "");
        return "type=" + type + " AND (mid='" + id + "' OR mid LIKE '" + id + ",%' OR mid LIKE '%,"
                + id + ",%' OR mid LIKE '%," + id + "')";
    }

    private void updateSummaryOf(int type, List<String> ids, ContentValues summary) {
        if (summary.size() == 0) {
            return;
        }
        for (String id : ids) {
            db().update("message_summary", summary, summaryOf(type, id), null);
        }
    }

    /**
     * Takes the ids out of their summary rows: a row of one message goes, a row of several keeps
     * the others' ids and addresses.
     */
    private void removeFromSummary(int type, List<String> ids) {
        SQLiteDatabase db = db();
        for (String id : ids) {
            Cursor c = db.query("message_summary", new String[] { "_id", "mid", "address" },
                    summaryOf(type, id), null, null, null, null);
            try {
                while (c.moveToNext()) {
                    List<String> mids = new ArrayList<String>(
                            Arrays.asList(c.getString(1).split(",")));
                    int index = mids.indexOf(id);
                    if (mids.size() <= 1 || index < 0) {
                        db.delete("message_summary", "_id=" + c.getLong(0), null);
                        continue;
                    }
                    mids.remove(index);
                    ContentValues values = new ContentValues();
                    values.put("mid", TextUtils.join(",", mids));
                    String address = c.getString(2);
                    if (address != null) {
                        List<String> addresses = new ArrayList<String>(
                                Arrays.asList(address.split(",")));
                        if (addresses.size() == mids.size() + 1) {
                            addresses.remove(index);
                            values.put("address", TextUtils.join(",", addresses));
                        }
                    }
                    db.update("message_summary", values, "_id=" + c.getLong(0), null);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Sets read or seen on the messages of one main thread that selection picks, in their stores
     * and in the summary.
     */
    private int updateMessagesOfThread(String threadId, ContentValues values, String selection,
            String[] selectionArgs) {
        String where = and("thread_id=" + threadId, selection);
        List<List<String>> byType = messagesOf(where, selectionArgs);
        ContentValues flags = new ContentValues();
        for (String column : new String[] { "read", "seen" }) {
            if (values.containsKey(column)) {
                flags.put(column, values.getAsInteger(column));
            }
        }
        if (!byType.get(TYPE_SMS).isEmpty()) {
            resolver().update(TelephonyConstant.Sms.CONTENT_URI_ANDROID, flags,
                    idsIn(TextUtils.join(",", byType.get(TYPE_SMS))), null);
        }
        if (!byType.get(TYPE_MMS).isEmpty()) {
            resolver().update(TelephonyConstant.Mms.CONTENT_URI_ANDROID, flags,
                    idsIn(TextUtils.join(",", byType.get(TYPE_MMS))), null);
        }
        if (!byType.get(TYPE_IM).isEmpty()) {
            db().update("im", flags, idsIn(TextUtils.join(",", byType.get(TYPE_IM))), null);
        }
        return db().update("message_summary", flags, where, selectionArgs);
    }

    /**
     * Deletes the main threads that the conditions pick, with their messages in every store.
     */
    private int deleteThreads(String threadWhere, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        List<String> threads = ids(db.query("threads", new String[] { "_id" },
                and(threadWhere, selection), selectionArgs, null, null, null));
        if (threads.isEmpty()) {
            return 0;
        }
        String inThreads = "thread_id IN (" + TextUtils.join(",", threads) + ")";
        List<List<String>> byType = messagesOf(inThreads, null);
        if (!byType.get(TYPE_SMS).isEmpty()) {
            resolver().delete(TelephonyConstant.Sms.CONTENT_URI_ANDROID,
                    idsIn(TextUtils.join(",", byType.get(TYPE_SMS))), null);
        }
        if (!byType.get(TYPE_MMS).isEmpty()) {
            resolver().delete(TelephonyConstant.Mms.CONTENT_URI_ANDROID,
                    idsIn(TextUtils.join(",", byType.get(TYPE_MMS))), null);
        }
        db.delete("im", inThreads, null);
        db.delete("message_summary", inThreads, null);
        db.delete("threads", "_id IN (" + TextUtils.join(",", threads) + ")", null);
        return threads.size();
    }

    /** The message ids, by summary type (sms, mms, -, im), of the summary rows where picks. */
    private List<List<String>> messagesOf(String where, String[] whereArgs) {
        List<List<String>> byType = new ArrayList<List<String>>();
        for (int i = 0; i <= TYPE_IM; i++) {
            byType.add(new ArrayList<String>());
        }
        Cursor c = db().query("message_summary", new String[] { "type", "mid" }, where, whereArgs,
                null, null, null);
        try {
            while (c.moveToNext()) {
                int type = c.getInt(0);
                if (type < byType.size() && c.getString(1) != null) {
                    byType.get(type).addAll(Arrays.asList(c.getString(1).split(",")));
                }
            }
        } finally {
            c.close();
        }
        return byType;
    }

    /**
     * The main thread of exactly these recipients, made with their canonical addresses when there
     * is none. recipient_ids holds the address ids, ascending, split by spaces. Synchronized: the
     * compose screen and the summary's sync thread may ask for the same recipients at once.
     */
    private static synchronized long getOrCreateThreadId(SQLiteDatabase db,
            List<String> recipients) {
        TreeSet<Long> addressIds = new TreeSet<Long>();
        for (String recipient : recipients) {
            Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address=?",
                    new String[] { recipient }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    addressIds.add(c.getLong(0));
                    continue;
                }
            } finally {
                c.close();
            }
            ContentValues address = new ContentValues(1);
            address.put("address", recipient);
            addressIds.add(db.insert("canonical_addresses", null, address));
        }
        String recipientIds = TextUtils.join(" ", addressIds);
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?",
                new String[] { recipientIds }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues thread = new ContentValues(2);
        thread.put("recipient_ids", recipientIds);
        thread.put("date", System.currentTimeMillis());
        return db.insert("threads", null, thread);
    }

    /** The values for the device's sms store: thread ids are the device's (tid) there. */
    private static ContentValues deviceValues(ContentValues values, boolean broadcast) {
        ContentValues device = new ContentValues(values);
        device.remove("tid");
        if (broadcast) {
            device.remove("thread_id");
            if (values.containsKey("tid")) {
                device.put("thread_id", values.getAsLong("tid"));
            }
        }
        return device;
    }

    /** content://mms-sms-im/sms/inbox/5 is content://sms/inbox/5 of the device, and so on. */
    private static Uri deviceUri(Uri uri) {
        List<String> seg = uri.getPathSegments();
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(seg.get(0));
        for (String s : seg.subList(1, seg.size())) {
            builder.appendPath(s);
        }
        return builder.build();
    }

    /** The device's content://mms/5 as content://mms-sms-im/mms/5, and so for simsms. */
    private static Uri outerUri(Uri deviceUri) {
        if (deviceUri == null) {
            return null;
        }
        Uri.Builder builder = BASE_URI.buildUpon().appendPath(deviceUri.getAuthority());
        for (String s : deviceUri.getPathSegments()) {
            builder.appendPath(s);
        }
        return builder.build();
    }

    private static int summaryType(Uri uri) {
        return "mms".equals(uri.getPathSegments().get(1)) ? TYPE_MMS : TYPE_SMS;
    }

    private static final class Target {
        final String table;
        final String where;

        Target(String table, String where) {
            this.table = table;
            this.where = where;
        }
    }

    /** The table of mmssms.db and the rows of it that a path names. */
    private static Target target(Uri uri, int match) {
        List<String> seg = uri.getPathSegments();
        String last = uri.getLastPathSegment();
        switch (match) {
            case IM: {
                if (seg.size() == 1 || "sec".equals(seg.get(1))) {
                    return new Target("im", null);
                }
                int box = SMS_BOXES.indexOf(seg.get(1));
                return box <= 0 ? null : new Target("im", "type=" + box);
            }
            case IM_ID:
                return new Target("im", "_id=" + last);
            case SPAM:
                return new Target("spam", null);
            case SPAM_ID:
                return new Target("spam", "_id=" + last);
            case SUMMARY:
                return new Target("message_summary", null);
            case SUMMARY_ID:
                return new Target("message_summary", "_id=" + last);
            case SUMMARY_TYPE:
                return new Target("message_summary", "type=" + summaryType(uri));
            case SUMMARY_TYPE_ID:
                return new Target("message_summary", summaryOf(summaryType(uri), last));
            case SUMMARY_CONVERSATION:
                return new Target("message_summary", "thread_id=" + last);
            case THREADS:
            case THREADS_ALL:
                return new Target("threads", null);
            case THREAD_ID:
                return new Target("threads", "_id=" + last);
            case CANONICAL_ADDRESS:
                return new Target("canonical_addresses", "_id=" + last);
            case CANONICAL_ADDRESSES:
                return new Target("canonical_addresses", null);
            default:
                return null;
        }
    }

    /** "_id IN (3,5)" for mids "3,5"; anything but digits and commas is dropped. */
    private static String idsIn(String mids) {
        return "_id IN (" + mids.replaceAll("[^0-9,]", "") + ")";
    }

    private static List<String> ids(Cursor c) {
        List<String> ids = new ArrayList<String>();
        if (c == null) {
            return ids;
        }
        try {
            while (c.moveToNext()) {
                ids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    private SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    private ContentResolver resolver() {
        return getContext().getContentResolver();
    }

    private void notifyChange(Uri uri) {
        ContentResolver resolver = resolver();
        resolver.notifyChange(uri, null);
        resolver.notifyChange(TelephonyConstant.MessageSummary.CONTENT_URI, null);
        resolver.notifyChange(TelephonyConstant.MainThreads.CONTENT_URI, null);
    }
}
