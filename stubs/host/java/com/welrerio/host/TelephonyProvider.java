/*
 * Stand-in for the device's SMS/MMS store, the system telephony provider that Robolectric lacks:
 * content://sms, content://mms (with /part, /#/part, /#/addr; part data in files),
 * content://mms-sms (conversations, canonical addresses, threadID) and
 * content://telephony/carriers, on SQLite. It keeps what it is given and answers from that.
 * Registered by the test and start harness with install(), not by the app's manifest.
 */
package com.welrerio.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private static final int SMS = 1, SMS_BOX = 2, SMS_ID = 3;
    private static final int MMS = 10, MMS_BOX = 11, MMS_ID = 12, MMS_PARTS = 13, MMS_PART = 14,
            MMS_ADDR = 15, MMS_ALL_PARTS = 16, MMS_OTHER = 17, MMS_REPORT_STATUS = 18;
    private static final int CONVERSATIONS = 20, CONVERSATION = 21, RECIPIENTS = 22,
            CANONICAL_ADDRESSES = 23, CANONICAL_ADDRESS = 24, THREAD_ID = 25;
    private static final int CARRIERS = 30, CARRIERS_CURRENT = 31, CARRIER = 32;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_BOX);
        MATCHER.addURI("sms", "*/#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "part", MMS_ALL_PARTS);
        MATCHER.addURI("mms", "part/#", MMS_PART);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_PARTS);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        for (String box : new String[] { "inbox", "sent", "drafts", "outbox" }) {
            MATCHER.addURI("mms", box, MMS_BOX);
            MATCHER.addURI("mms", box + "/#", MMS_ID);
        }
        MATCHER.addURI("mms", "report-status/#", MMS_REPORT_STATUS);
        MATCHER.addURI("mms", "*", MMS_OTHER);
        MATCHER.addURI("mms", "*/#", MMS_OTHER);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION);
        MATCHER.addURI("mms-sms", "conversations/#/recipients", RECIPIENTS);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("telephony", "carriers", CARRIERS);
        MATCHER.addURI("telephony", "carriers/current", CARRIERS_CURRENT);
        MATCHER.addURI("telephony", "carriers/#", CARRIER);
    }

    /** Folder names of the sms type column (1 inbox ... 6 queued) and the mms msg_box column. */
    private static final List<String> SMS_BOXES = Arrays.asList("", "inbox", "sent", "draft",
            "outbox", "failed", "queued");
    private static final List<String> MMS_BOXES = Arrays.asList("", "inbox", "sent", "drafts",
            "outbox");

    private SQLiteOpenHelper mHelper;

    /** Registers one store for the four authorities on Robolectric's resolver. */
    public static TelephonyProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms;telephony";
        TelephonyProvider provider = Robolectric.buildContentProvider(TelephonyProvider.class)
                .create(info).get();
        for (String authority : info.authority.split(";")) {
            ShadowContentResolver.registerProviderInternal(authority, provider);
        }
        return provider;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "telephony-standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id"
                        + " INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER"
                        + " DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER"
                        + " DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT,"
                        + " body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, error_code"
                        + " INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id"
                        + " INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER,"
                        + " read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT,"
                        + " ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size"
                        + " INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st"
                        + " INTEGER DEFAULT 0, tr_id TEXT, retr_st INTEGER, retr_txt TEXT,"
                        + " retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT,"
                        + " d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, seen INTEGER"
                        + " DEFAULT 0, text_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER,"
                        + " seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT,"
                        + " fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT,"
                        + " text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id"
                        + " INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset"
                        + " INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date"
                        + " INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT,"
                        + " snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1,"
                        + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER"
                        + " DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, address TEXT)");
                db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name"
                        + " TEXT, numeric TEXT, mcc TEXT, mnc TEXT, apn TEXT, user TEXT, password"
                        + " TEXT, server TEXT, proxy TEXT, port TEXT, mmsproxy TEXT, mmsport TEXT,"
                        + " mmsc TEXT, type TEXT, current INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table a Uri reads and writes, and the rows of it that the Uri names. */
    private static final class Target {
        final String table;
        final String where;

        Target(String table, String where) {
            this.table = table;
            this.where = where;
        }
    }

    private Target target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
        case SMS:
            return new Target("sms", null);
        case SMS_BOX:
            return new Target("sms", "type=" + SMS_BOXES.indexOf(seg.get(0)));
        case SMS_ID:
            return new Target("sms", "_id=" + uri.getLastPathSegment());
        case MMS:
            return new Target("pdu", null);
        case MMS_BOX:
            return new Target("pdu", "msg_box=" + MMS_BOXES.indexOf(seg.get(0)));
        case MMS_ID:
            return new Target("pdu", "_id=" + uri.getLastPathSegment());
        case MMS_PARTS:
            return new Target("part", "mid=" + seg.get(0));
        case MMS_ALL_PARTS:
            return new Target("part", null);
        case MMS_PART:
            return new Target("part", "_id=" + seg.get(1));
        case MMS_ADDR:
            return new Target("addr", "msg_id=" + seg.get(0));
        case CONVERSATIONS:
            return new Target("threads", null);
        case RECIPIENTS:
            return new Target("threads", "_id=" + seg.get(1));
        case CANONICAL_ADDRESSES:
            return new Target("canonical_addresses", null);
        case CANONICAL_ADDRESS:
            return new Target("canonical_addresses", "_id=" + seg.get(1));
        case CARRIERS:
            return new Target("carriers", null);
        case CARRIERS_CURRENT:
            return new Target("carriers", "current=1");
        case CARRIER:
            return new Target("carriers", "_id=" + seg.get(1));
        default:
            return null;
        }
    }

    private static String and(String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return b;
        }
        return TextUtils.isEmpty(b) ? a : "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int match = MATCHER.match(uri);
        Cursor c;
        if (match == THREAD_ID) {
            long id = threadId(db, uri.getQueryParameters("recipient"));
            c = db.rawQuery("SELECT _id FROM threads WHERE _id=?", new String[] { "" + id });
        } else if (match == CONVERSATION) {
            // The messages of one thread, text and multimedia, oldest first.
            String tid = uri.getPathSegments().get(1);
            c = db.rawQuery("SELECT 'sms' AS transport_type, _id, thread_id, address, body, date,"
                    + " read, type, NULL AS msg_box, NULL AS m_type FROM sms WHERE thread_id=?"
                    + " UNION ALL SELECT 'mms', _id, thread_id, NULL, sub, date * 1000, read,"
                    + " NULL, msg_box, m_type FROM pdu WHERE thread_id=? ORDER BY date",
                    new String[] { tid, tid });
        } else if (match == MMS_REPORT_STATUS) {
            // Each recipient of a sent message with the status of the delivery report (m_type
            // 134, the same m_id) that came back for it, null while none has; d_rpt is the same.
            String status = "(SELECT d.st FROM pdu d JOIN addr da ON da.msg_id = d._id"
                    + " WHERE d.m_type = 134 AND d.m_id = p.m_id AND da.address = a.address"
                    + " ORDER BY d._id DESC LIMIT 1)";
            c = db.rawQuery("SELECT " + (projection == null ? "*" : TextUtils.join(",", projection))
                    + " FROM (SELECT a.address AS address, " + status + " AS delivery_status, "
                    + status + " AS d_rpt FROM pdu p JOIN addr a ON a.msg_id = p._id"
                    + " WHERE p._id = ? AND a.type = 151)",
                    new String[] { uri.getLastPathSegment() });
        } else {
            Target t = target(uri);
            if (t == null) {
                return null;
            }
            c = db.query(t.table, projection, and(t.where, selection), selectionArgs, null, null,
                    sortOrder);
        }
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        List<String> seg = uri.getPathSegments();
        String table;
        Uri base = uri;
        switch (MATCHER.match(uri)) {
        case SMS_BOX:
            values.put("type", SMS_BOXES.indexOf(seg.get(0)));
            // fall through
        case SMS:
            table = "sms";
            base = Uri.parse("content://sms");
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
            if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
                values.put("thread_id", threadId(db, Arrays.asList(values.getAsString("address"))));
            }
            break;
        case MMS_BOX:
            values.put("msg_box", MMS_BOXES.indexOf(seg.get(0)));
            // fall through
        case MMS:
            table = "pdu";
            base = Uri.parse("content://mms");
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis() / 1000L);
            }
            break;
        case MMS_PARTS:
            table = "part";
            values.put("mid", Long.parseLong(seg.get(0)));
            base = Uri.parse("content://mms/part");
            break;
        case MMS_ADDR:
            table = "addr";
            values.put("msg_id", Long.parseLong(seg.get(0)));
            break;
        case CANONICAL_ADDRESSES:
            table = "canonical_addresses";
            break;
        case CARRIERS:
            table = "carriers";
            break;
        default:
            // content://mms/drm and the like: nothing is kept there.
            return null;
        }
        long id = db.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        if (table.equals("part")) {
            File file = new File(new File(getContext().getFilesDir(), "parts"), "PART_" + id);
            file.getParentFile().mkdirs();
            ContentValues data = new ContentValues();
            data.put("_data", file.getPath());
            db.update("part", data, "_id=" + id, null);
            registerStreams(id, file);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        if (t == null) {
            return 0;
        }
        int count = mHelper.getWritableDatabase().update(t.table, values,
                and(t.where, selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        if (MATCHER.match(uri) == CONVERSATION) {
            String[] tid = { uri.getPathSegments().get(1) };
            count = db.delete("sms", "thread_id=?", tid);
            for (long mid : ids(db, "pdu", "thread_id=" + tid[0], null)) {
                count += deleteMms(db, mid);
            }
            db.delete("threads", "_id=?", tid);
        } else {
            Target t = target(uri);
            if (t == null) {
                return 0;
            }
            String where = and(t.where, selection);
            if (t.table.equals("pdu")) {
                count = 0;
                for (long mid : ids(db, "pdu", where, selectionArgs)) {
                    count += deleteMms(db, mid);
                }
            } else if (t.table.equals("part")) {
                count = deleteParts(db, where, selectionArgs);
            } else {
                count = db.delete(t.table, where, selectionArgs);
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** A message with its parts, their files and its addresses. */
    private int deleteMms(SQLiteDatabase db, long mid) {
        deleteParts(db, "mid=" + mid, null);
        db.delete("addr", "msg_id=" + mid, null);
        return db.delete("pdu", "_id=" + mid, null);
    }

    private int deleteParts(SQLiteDatabase db, String where, String[] args) {
        Cursor c = db.query("part", new String[] { "_data" }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) {
                    new File(c.getString(0)).delete();
                }
            }
        } finally {
            c.close();
        }
        return db.delete("part", where, args);
    }

    private static List<Long> ids(SQLiteDatabase db, String table, String where, String[] args) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = db.query(table, new String[] { "_id" }, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            c.close();
        }
        return ids;
    }

    /** The thread of these recipients: their canonical ids, sorted, joined by spaces. */
    private static long threadId(SQLiteDatabase db, List<String> recipients) {
        List<Long> ids = new ArrayList<Long>();
        for (String address : recipients) {
            Cursor c = db.query("canonical_addresses", new String[] { "_id" }, "address=?",
                    new String[] { address }, null, null, null);
            try {
                if (c.moveToFirst()) {
                    ids.add(c.getLong(0));
                } else {
                    ContentValues v = new ContentValues();
                    v.put("address", address);
                    ids.add(db.insert("canonical_addresses", null, v));
                }
            } finally {
                c.close();
            }
        }
        java.util.Collections.sort(ids);
        String key = TextUtils.join(" ", ids);
        Cursor c = db.query("threads", new String[] { "_id" }, "recipient_ids=?",
                new String[] { key }, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("recipient_ids", key);
        v.put("date", System.currentTimeMillis());
        return db.insert("threads", null, v);
    }

    /**
     * A part's data is read and written through the resolver's streams for its Uri: the part's
     * file, or its text column while it has no file.
     */
    private void registerStreams(final long partId, final File file) {
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://mms/part"), partId);
        ShadowContentResolver resolver = Shadows.shadowOf(getContext().getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                if (file.exists()) {
                    return new FileInputStream(file);
                }
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
            Cursor c = mHelper.getReadableDatabase().query("part", new String[] { "text" },
                    "_id=" + partId, null, null, null, null);
            try {
                String text = c.moveToFirst() && c.getString(0) != null ? c.getString(0) : "";
                return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                c.close();
            }
        });
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
