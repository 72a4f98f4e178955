package com.welrerio.search.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.providers.SyncDataManagerTest;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.search.adapt.index.SearchIndexWriter;
import com.welrerio.search.core.extractors.SearchIndexThread;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The application's start runs the monitor and the search session; the monitor logs SMS changes,
 * the indexer indexes them, and content://search_msg finds them (through the index directory the
 * code names).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {

    private Application app;

    private FileChannel lockFile;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lockFile = startSearch(app);
    }

    @After
    public void tearDown() throws Exception {
        stopSearch(lockFile);
    }

    /**
     * Takes the fixed index directory (test runs in other JVMs wait for this one), empties its SMS
     * and MMS indexes and starts a fresh search session and indexer through START_UP.
     */
    public static FileChannel startSearch(Application app) throws Exception {
        File dir = new File(IndexUtil.INDEX_DIR).getParentFile().getParentFile();
        dir.mkdirs();
        FileChannel lock = FileChannel.open(new File(dir, "search-test.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        SyncDataManagerTest.dropMonitor();
        set(SearchIndexThread.class, "_instance", null);
        set(SearchGlobalSession.class, "_isInit", new AtomicBoolean(false));
        TelephonyProvider.install();
        IndexUtil.deleteSearchIndex(SearchBuiltinMimes.SMS.mime);
        IndexUtil.deleteSearchIndex(SearchBuiltinMimes.MMS.mime);
        app.sendBroadcast(new Intent("com.welrerio.richmessage.action.START_UP"));
        return lock;
    }

    /**
     * Stops the indexer, closes the index and gives the directory back (if lock is not null). The
     * session starts its indexer 3 s after START_UP: a start still waiting is let finish first.
     */
    public static void stopSearch(FileChannel lock) throws Exception {
        SearchGlobalSession.waitInitCompleted();
        SearchIndexThread thread = SearchIndexThread.getExistInstance();
        if (thread != null) {
            thread.interrupt();
            thread.join(5000);
        }
        try {
            SearchIndexWriter.close(IndexUtil.INDEX_DIR);
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
    }

    @Test
    public void startUpStartsTheSessionAndItsIndexer() throws Exception {
        waitUntil(() -> SearchIndexThread.getExistInstance() != null && SearchIndexThread.getExistInstance().isAlive());
        assertEquals(app, SearchGlobalSession.currentContext);
    }

    @Test
    public void insertedSmsIsFoundUntilDeleted() throws Exception {
        ContentValues v = new ContentValues();
        v.put("address", "13800138000");
        v.put("date", 1700000000000L);
        v.put("type", 1);
        v.put("body", "明天在北京开会 see you at the meeting");
        Uri row = app.getContentResolver().insert(Uri.parse("content://sms"), v);

        waitUntil(() -> count("type:message folder_id:1 meeting") == 1);
        Cursor c = query("type:message folder_id:1 meeting");
        assertTrue(c.moveToNext());
        Bundle b = new Bundle();
        b.putString("position", String.valueOf(c.getPosition()));
        b = c.respond(b);
        c.close();
        assertEquals(Arrays.asList("meeting"), b.getStringArrayList("keywords"));
        assertEquals("13800138000", b.getString("title"));
        assertEquals(row.toString(), b.getString("resource_id"));
        assertEquals("1", b.getString("sms_type"));
        assertTrue(b.getString("default_highlight").startsWith("明天在北京开会"));
        assertNotNull(b.getString("display_date"));
        assertEquals(1, count("type:message 北京"));
        assertEquals(0, count("type:message 上海"));

        app.getContentResolver().delete(row, null, null);
        waitUntil(() -> count("type:message meeting") == 0);
    }

    @Test
    public void mmsIsFoundByAWordOfItsSubject() throws Exception {
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue("13900139000"));
        mms.setSubject(new EncodedStringValue("北京开会"));
        mms.setContentType("application/vnd.wap.multipart.related".getBytes());
        mms.setBody(new PduBody());
        PduPersister.getPduPersister(app).persist(mms, TelephonyConstant.Mms.Inbox.CONTENT_URI);

        waitUntil(() -> count("type:message 北京") == 1);
    }

    private Cursor query(String q) {
        return app.getContentResolver().query(Uri.withAppendedPath(Uri.parse("content://search_msg"), Uri.encode(q)),
                null, null, null, null);
    }

    private int count(String q) {
        Cursor c = query(q);
        int n = c.getCount();
        c.close();
        return n;
    }

    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets the main looper and the background threads run until the condition holds (at most about a minute). */
    private static void waitUntil(Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        assertTrue("timed out", condition.holds());
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
