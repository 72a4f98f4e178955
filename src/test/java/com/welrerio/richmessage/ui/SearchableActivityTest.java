package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.PduPart;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.mms.pdu.RetrieveConf;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.search.core.SearchProviderTest;

import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The message list's search, from its default view (all messages), over an SMS in each of the
 * inbox, sent, outbox and drafts and a received MMS, indexed by the search session that START_UP
 * starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

    private Application app;

    private FileChannel lock;

    private Uri inbox;

    private Uri mmsInbox;

    private SearchableActivity search;

    private TextView header;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        lock = SearchProviderTest.startSearch(app);
        for (int type = 1; type <= 4; type++) {
            ContentValues v = new ContentValues();
            v.put("address", "1380013800" + type);
            v.put("date", 1700000000000L + type);
            v.put("type", type);
            v.put("body", "see you at the meeting " + type);
            Uri row = app.getContentResolver().insert(TelephonyConstant.Sms.CONTENT_URI, v);
            inbox = type == 1 ? row : inbox;
        }
        RetrieveConf mms = new RetrieveConf();
        mms.setFrom(new EncodedStringValue("13900139000"));
        mms.setContentType("application/vnd.wap.multipart.related".getBytes());
        PduPart text = new PduPart();
        text.setContentType("text/plain".getBytes());
        text.setContentLocation("text.txt".getBytes());
        text.setCharset(106);
        text.setData("the meeting photos".getBytes());
        mms.setBody(new PduBody());
        mms.getBody().addPart(text);
        mmsInbox = PduPersister.getPduPersister(app).persist(mms, TelephonyConstant.Mms.Inbox.CONTENT_URI);

        Activity list = Robolectric.setupActivity(MessageListActivity.class);
        shadowOf(list).clickMenuItem(R.id.search);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchableActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        search = Robolectric.buildActivity(SearchableActivity.class, intent).setup().get();
        header = (TextView) search.findViewById(R.id.text);
    }

    @After
    public void tearDown() throws Exception {
        SearchProviderTest.stopSearch(lock);
    }

    /**
     * Types the word until the header reads as expected (the indexer runs meanwhile). It types
     * again only every fifth round, as typing stops the search still running, which then shows
     * nothing.
     */
    private void type(String word, String expected) throws Exception {
        EditText box = (EditText) search.getActionBar().getCustomView().findViewById(R.id.search_src_text);
        for (int i = 0; i < 300 && !expected.equals(header.getText().toString()); i++) {
            if (i % 5 == 0) {
                box.setText(word);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, header.getText().toString());
    }

    /** A word lists its messages of every folder, highlighted; a tap opens the message. */
    @Test
    public void wordFromAllMessagesFindsEveryFolderHighlighted() throws Exception {
        type("meeting", search.getString(R.string.search_results, 5, "meeting"));
        ListView results = (ListView) search.findViewById(R.id.list);
        assertEquals(5, results.getAdapter().getCount());
        for (int i = 0; i < 100 && !highlighted(results); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(highlighted(results));

        Intent open = open(results, "13800138001");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(inbox, open.getData());
        assertEquals(Arrays.asList("meeting"), open.getStringArrayListExtra("key_keywords"));
        assertEquals(SmsActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        open = open(results, "13900139000");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("content://mms-sms-im/mms/" + mmsInbox.getLastPathSegment()), open.getData());
        assertEquals(app.getPackageName(), open.getPackage());
        assertEquals(MmsActivity.class.getName(),
                app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
    }

    /** Taps the result from the address and gives the intent the screen starts. */
    private Intent open(ListView results, String address) {
        for (int i = 0; i < results.getChildCount(); i++) {
            TextView from = (TextView) results.getChildAt(i).findViewById(android.R.id.text1);
            if (address.equals(from.getText().toString())) {
                results.performItemClick(results.getChildAt(i), i, i);
            }
        }
        return shadowOf(app).getNextStartedActivity();
    }

    /** Every row shows the word of its text in the highlight colour. */
    private static boolean highlighted(ListView results) {
        for (int i = 0; i < results.getChildCount(); i++) {
            CharSequence text = ((TextView) results.getChildAt(i).findViewById(android.R.id.text2)).getText();
            int at = text.toString().indexOf("meeting");
            if (at < 0 || !(text instanceof Spanned)
                    || ((Spanned) text).getSpans(at, at + 7, ForegroundColorSpan.class).length == 0) {
                return false;
            }
        }
        return results.getChildCount() == 5;
    }

    @Test
    public void punctuationAloneFindsNothing() throws Exception {
        type("meeting", search.getString(R.string.search_results, 5, "meeting"));
        type("!!!", search.getString(R.string.no_results, "!!!"));
    }
}
