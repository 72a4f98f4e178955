package com.welrerio.search.core.extractors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.search.adapt.SearchDocument;
import com.welrerio.search.adapt.SearcherFactory;
import com.welrerio.search.core.LocalSearchResultList;
import com.welrerio.search.core.SearchData;
import com.welrerio.search.core.SearchGlobalSession;
import com.welrerio.search.core.SearchSearcher;
import com.welrerio.search.util.ResourceNotExistException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * SMS rows read by SMSExtractor, indexed as the indexer does, and found through SearcherImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsIndexSearchTest {

    private static final String SMS_MIME = "message/sms/android";

    /** The message summary: every message it is asked about is in the security box. */
    public static class SecuritySummary extends TelephonyProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] { "category" });
            c.addRow(new Object[] { 1 });
            return c;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String indexDir;

    @Before
    public void setUp() throws Exception {
        TelephonyProvider.install();
        insert("+8613800138000", 1, "明天在北京开会 see you at the meeting");
        insert("10086", 2, "Dinner tonight?");
        Extractors.init(RuntimeEnvironment.getApplication());
        SearchGlobalSession.registerBuiltinType();
        indexDir = tmp.newFolder("index").getPath();
    }

    private static void insert(String address, int type, String body) {
        ContentValues v = new ContentValues();
        v.put("address", address);
        v.put("date", 1700000000000L);
        v.put("type", type);
        v.put("body", body);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), v);
    }

    private void index(String resourceID) throws Exception {
        SearchIndexThread.handle(indexDir, SMS_MIME, resourceID, 0x12);
    }

    private LocalSearchResultList search(String query) throws Exception {
        SearchSearcher searcher = SearcherFactory.getSearchSearcher(indexDir);
        try {
            return searcher.search(query, 10);
        } finally {
            searcher.release();
        }
    }

    @Test
    public void smsIsIndexedAndFoundByAWordOfItsBody() throws Exception {
        index("content://sms/1");
        index("content://sms/2");

        LocalSearchResultList hits = search("type:message 北京");
        assertEquals(1, hits.size());
        SearchDocument doc = hits.get(0).getDocument();
        assertEquals("content://sms/1", doc.getResourceID());
        assertEquals("13800138000", doc.getTitle());
        assertEquals("1", doc.getFieldValue("folder_id"));
        assertNotNull(doc.getFieldValue("display_date"));
        assertEquals("content://sms/1", search("type:message meeting").get(0).getDocument().getResourceID());
        assertEquals("content://sms/2", search("type:message dinner").get(0).getDocument().getResourceID());

        assertEquals(0, search("type:message 上海").size());
        assertEquals(0, search("type:message breakfast").size());
    }

    /** folder_id names a view of the message list: 8 all, 1 inbox, 2 sent, 3 outbox, 4 drafts, 5 SIM, 6 failed. */
    @Test
    public void folderClauseKeepsTheMessagesOfItsView() throws Exception {
        insert("10010", 3, "draft");
        insert("10010", 4, "queued");
        insert("10010", 5, "failed");
        for (int i = 1; i <= 5; i++) {
            index("content://sms/" + i);
        }
        ContentValues sim = new ContentValues();
        sim.put("address", "10010");
        sim.put("body", "on the card");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://simsms/sync"), sim);
        SearchIndexThread.handle(indexDir, "message/sms/sim/android", "content://simsms/1", 0x12);

        // the ids of the sms found, s for the SIM card's
        String[] found = { "1", "2", "4", "3", "s", "5", "", "12345s", "" };
        for (int view = 1; view <= 9; view++) {
            LocalSearchResultList hits = search("type:message folder_id:" + view);
            char[] ids = new char[hits.size()];
            for (int i = 0; i < ids.length; i++) {
                String id = hits.get(i).getDocument().getResourceID();
                ids[i] = id.startsWith("content://simsms/") ? 's' : id.charAt("content://sms/".length());
            }
            Arrays.sort(ids);
            assertEquals("view " + view, found[view - 1], new String(ids));
        }
    }

    @Test
    public void punctuationAloneFindsNothing() throws Exception {
        index("content://sms/1");

        assertEquals(1, search("type:message meeting!").size());
        assertEquals(0, search("type:message !!!").size());
        assertEquals(0, search("type:message folder_id:8 ，。").size());
    }

    @Test
    public void reindexedSmsReplacesItsDocument() throws Exception {
        index("content://sms/1");
        ContentValues v = new ContentValues();
        v.put("body", "lunch moved");
        RuntimeEnvironment.getApplication().getContentResolver().update(Uri.parse("content://sms/1"), v, null, null);
        index("content://sms/1");

        assertEquals(0, search("type:message meeting").size());
        assertEquals(1, search("type:message lunch").size());
    }

    @Test
    public void smsOfTheSecurityBoxIsTakenOutOfTheIndex() throws Exception {
        index("content://sms/1");
        Robolectric.setupContentProvider(SecuritySummary.class, "mms-sms-im");
        index("content://sms/1");

        assertEquals(0, search("type:message meeting").size());
    }

    @Test
    public void missingRowIsReported() throws Exception {
        try {
            ContentSystem.EXTRACTOR_MANAGER.get(SMS_MIME).extractData("content://sms/99");
            fail();
        } catch (ResourceNotExistException expected) {
        }
        SearchData data = ContentSystem.EXTRACTOR_MANAGER.get(SMS_MIME).extractData("content://sms/2");
        assertEquals("3", data.getFieldValue("folder_id"));
        assertEquals("10086", data.getFieldValue("receiver").split(",")[0]);
    }
}
