package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.mms.pdu.CharacterSets;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MmsSmsImProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    @Before
    public void setUp() {
        TelephonyProvider.install();
        // the helper is one for the process, so its tables outlive a test
        android.database.sqlite.SQLiteDatabase db =
                MmsSmsDatabaseHelper.getInstance(mContext).getWritableDatabase();
        for (String table : new String[] { "message_summary", "threads", "canonical_addresses",
                "im", "spam" }) {
            db.delete(table, null, null);
        }
    }

    private static ContentValues message(String address, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("read", 0);
        return values;
    }

    /** column of each row of uri, joined by "|" */
    private String column(Uri uri, String column, String where) {
        Cursor c = mResolver.query(uri, new String[] { column }, where, null, "_id");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(sb.length() == 0 ? "" : "|").append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void inboxSmsShowsInSummaryAndMainThreadUntilDeleted() {
        Uri uri = mResolver.insert(TelephonyConstant.Sms.Inbox.CONTENT_URI,
                message("13800138000", "hello"));
        assertNotNull(uri);
        long id = ContentUris.parseId(uri);
        Uri summary = TelephonyConstant.MessageSummary.CONTENT_URI;
        assertEquals("0", column(summary, "type", null));
        assertEquals(String.valueOf(id), column(summary, "mid", null));
        assertEquals("13800138000", column(summary, "address", null));
        assertEquals("hello", column(summary, "text_body", null));
        assertEquals("1", column(summary, "msg_box", null));
        assertEquals("0", column(summary, "read", null));

        long thread = Long.parseLong(column(summary, "thread_id", null));
        assertEquals(thread, TelephonyConstant.MainThreads.getOrCreateThreadId(mContext,
                Collections.singleton("13800138000")));
        Uri threads = TelephonyConstant.MainThreads.CONTENT_URI.buildUpon()
                .appendQueryParameter("simple", "true").build();
        assertEquals("hello", column(threads, "snippet", "_id=" + thread));
        assertEquals("1", column(threads, "message_count", "_id=" + thread));
        assertEquals("1", column(threads, "read", "_id=" + thread));
        String recipient = column(threads, "recipient_ids", "_id=" + thread);
        assertEquals("13800138000", column(Uri.parse("content://mms-sms-im/canonical-address/"
                + recipient), "address", null));
        // the device's store holds the row, in the device's own thread
        assertEquals("hello", column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "body", null));
        assertEquals(column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "thread_id", null),
                String.valueOf(TelephonyConstant.MainThreads.switch2AndroidThreadId(mContext,
                        thread)));

        assertEquals(1, mResolver.delete(uri, null, null));
        assertEquals("", column(summary, "_id", null));
        assertEquals("", column(threads, "_id", null));
        assertEquals("", column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "_id", null));
    }

    @Test
    public void imRowLandsInImAndSummary() {
        Uri uri = mResolver.insert(TelephonyConstant.IM.Inbox.CONTENT_URI,
                message("friend@im", "hi there"));
        assertNotNull(uri);
        assertEquals("hi there", column(uri, "body", null));
        assertEquals("1", column(uri, "type", null));
        Uri summary = TelephonyConstant.MessageSummary.CONTENT_URI;
        assertEquals("3", column(summary, "type", null));
        assertEquals(uri.getLastPathSegment(), column(summary, "mid", null));
        assertEquals("hi there", column(summary, "text_body", null));
        assertEquals("friend@im", column(summary, "address", null));
        assertEquals(column(uri, "thread_id", null), column(summary, "thread_id", null));
    }

    @Test
    public void spamRowLandsInSpamOnly() {
        ContentValues values = message("10086", "win a prize");
        values.put("type", 0);
        Uri uri = mResolver.insert(TelephonyConstant.SPAM.CONTENT_URI, values);
        assertNotNull(uri);
        assertEquals("win a prize", column(TelephonyConstant.SPAM.CONTENT_URI, "body", null));
        assertEquals("", column(TelephonyConstant.MessageSummary.CONTENT_URI, "_id", null));
        assertEquals("", column(TelephonyConstant.MainThreads.CONTENT_URI, "_id", null));
        assertEquals("", column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "_id", null));
    }

    @Test
    public void groupSmsSharesOneSummaryRowAndLeavesItOneByOne() {
        long thread = TelephonyConstant.MainThreads.getOrCreateThreadId(mContext,
                new java.util.HashSet<String>(java.util.Arrays.asList("111", "222")));
        Uri queued = Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI, "queued")
                .buildUpon().appendQueryParameter("broadcast", "true").build();
        Uri[] uris = new Uri[2];
        String[] to = { "111", "222" };
        for (int i = 0; i < 2; i++) {
            ContentValues values = message(to[i], "to all");
            values.put("date", 1000L);
            values.put("thread_id", thread);
            values.put("tid", 77L);
            uris[i] = mResolver.insert(queued, values);
        }
        Uri summary = TelephonyConstant.MessageSummary.CONTENT_URI;
        assertEquals(uris[0].getLastPathSegment() + "," + uris[1].getLastPathSegment(),
                column(summary, "mid", null));
        assertEquals("111,222", column(summary, "address", null));
        assertEquals(String.valueOf(thread), column(summary, "thread_id", null));
        assertEquals("6", column(summary, "msg_box", null));
        assertEquals("77|77", column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "thread_id", null));

        mResolver.delete(uris[0], null, null);
        assertEquals(uris[1].getLastPathSegment(), column(summary, "mid", null));
        assertEquals("222", column(summary, "address", null));
        mResolver.delete(TelephonyConstant.Sms.CONTENT_URI.buildUpon()
                .appendQueryParameter("mids", uris[1].getLastPathSegment()).build(), null, null);
        assertEquals("", column(summary, "_id", null));
    }

    @Test
    public void markingAThreadReadReachesEveryStore() {
        Uri sms = mResolver.insert(TelephonyConstant.Sms.Inbox.CONTENT_URI,
                message("555", "one"));
        Uri im = mResolver.insert(TelephonyConstant.IM.Inbox.CONTENT_URI, message("555", "two"));
        String thread = column(TelephonyConstant.MessageSummary.CONTENT_URI, "thread_id",
                "type=3");
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        assertEquals(2, mResolver.update(Uri.withAppendedPath(
                TelephonyConstant.MainThreads.CONTENT_URI, thread), values, "read=0", null));
        assertEquals("1", column(sms, "read", null));
        assertEquals("1", column(im, "read", null));
        assertEquals("1|1", column(TelephonyConstant.MessageSummary.CONTENT_URI, "read", null));
        assertEquals("0", column(TelephonyConstant.MainThreads.CONTENT_URI, "read", null));

        assertEquals(1, mResolver.delete(TelephonyConstant.MainThreads.CONTENT_URI_ALL, null,
                null));
        assertEquals("", column(TelephonyConstant.MessageSummary.CONTENT_URI, "_id", null));
        assertEquals("", column(TelephonyConstant.Sms.CONTENT_URI_ANDROID, "_id", null));
        assertEquals("", column(TelephonyConstant.IM.CONTENT_URI, "_id", null));
    }

    @Test
    public void simMessageSyncedIntoTheSimStoreReadsBackThroughTheAppStore() {
        ContentValues values = message("10010", "on the card");
        values.put("simsms_id", 3);
        assertNotNull(mResolver.insert(TelephonyConstant.SimSms.CONTENT_SYNC_URI, values));
        assertEquals("on the card", column(TelephonyConstant.SimSms.CONTENT_URI, "body", null));
        // listed in the SIM view (summary type 2) and nowhere else
        assertEquals("on the card", column(TelephonyConstant.MessageSummary.CONTENT_URI,
                "text_body", "type=2"));
    }

    @Test
    public void mmsStoredThroughPduForSummaryShowsInSummaryUntilDeleted() throws Exception {
        RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId("T1".getBytes());
        conf.setDate(1400000000L);
        conf.setFrom(new EncodedStringValue("13900000009"));
        conf.setSubject(new EncodedStringValue("Photos"));
        conf.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduBody body = new PduBody();
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setContentLocation("t.txt".getBytes());
        text.setCharset(CharacterSets.UTF_8);
        text.setData("look".getBytes());
        body.addPart(text);
        conf.setBody(body);
        Uri uri = new PduForSummary(mContext).insert(TelephonyConstant.Mms.Inbox.CONTENT_URI,
                conf);
        assertNotNull(uri);

        Uri summary = TelephonyConstant.MessageSummary.CONTENT_URI;
        assertEquals("1", column(summary, "type", null));
        assertEquals(uri.getLastPathSegment(), column(summary, "mid", null));
        assertEquals("13900000009", column(summary, "address", null));
        assertEquals("Photos", column(summary, "subject", null));
        assertEquals("1", column(summary, "msg_box", null));
        assertEquals("Photos", column(TelephonyConstant.MainThreads.CONTENT_URI, "snippet", null));

        assertEquals(1, mResolver.delete(ContentUris.withAppendedId(
                TelephonyConstant.Mms.CONTENT_URI, ContentUris.parseId(uri)), null, null));
        assertEquals("", column(summary, "_id", null));
        assertEquals("", column(TelephonyConstant.Mms.CONTENT_URI_ANDROID, "_id", null));
    }
}
