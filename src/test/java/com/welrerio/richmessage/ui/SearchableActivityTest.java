package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.monitor.MonitorManager;
import com.welrerio.monitor.ProcessorExecutor;
import com.welrerio.monitor.ProcessorFactory;
import com.welrerio.richmessage.R;
import com.welrerio.search.adapt.index.SearchIndexWriter;
import com.welrerio.search.core.IndexUtil;
import com.welrerio.search.core.SearchBuiltinMimes;
import com.welrerio.search.core.SearchGlobalSession;
import com.welrerio.search.core.extractors.SearchIndexThread;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchableActivityTest {

    /** The list's search action opens this screen; a typed word lists the indexed message. */
    @Test
    public void typedWordListsTheMatchingMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SearchableActivity.class.getName(), app.getPackageManager().resolveActivity(
                new Intent("com.welrerio.richmessage.action.SEARCH_MESSAGE"), 0).activityInfo.name);

        // the search index directory is fixed: runs in other JVMs wait for this one
        File dir = new File(IndexUtil.INDEX_DIR).getParentFile().getParentFile();
        dir.mkdirs();
        FileChannel lock = FileChannel.open(new File(dir, "search-test.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        try {
            for (String[] f : new String[][] { { MonitorManager.class.getName(), "sManager" },
                    { ProcessorExecutor.class.getName(), "mInstance" },
                    { ProcessorFactory.class.getName(), "mFactory" },
                    { SearchIndexThread.class.getName(), "_instance" } }) {
                set(Class.forName(f[0]), f[1], null);
            }
            set(SearchGlobalSession.class, "_isInit", new AtomicBoolean(false));
            TelephonyProvider.install();
            IndexUtil.deleteSearchIndex(SearchBuiltinMimes.SMS.mime);
            app.sendBroadcast(new Intent("com.welrerio.richmessage.action.START_UP"));
            ContentValues v = new ContentValues();
            v.put("address", "13800138000");
            v.put("date", 1700000000000L);
            v.put("type", 1);
            v.put("body", "see you at the meeting");
            app.getContentResolver().insert(Uri.parse("content://sms"), v);

            SearchableActivity a = Robolectric.setupActivity(SearchableActivity.class);
            EditText box = (EditText) a.getActionBar().getCustomView().findViewById(R.id.search_src_text);
            ListView list = (ListView) a.findViewById(R.id.list);
            String expected = a.getString(R.string.search_one_result, 1, "meeting");
            TextView header = (TextView) a.findViewById(R.id.text);
            for (int i = 0; i < 300 && !expected.equals(header.getText().toString()); i++) {
                box.setText("meeting");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(expected, header.getText().toString());
            assertEquals(1, list.getAdapter().getCount());
            box.setText("absent");
            for (int i = 0; i < 50 && !header.getText().toString().contains("absent"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertEquals(a.getString(R.string.no_results, "absent"), header.getText().toString());
        } finally {
            SearchIndexThread thread = SearchIndexThread.getExistInstance();
            if (thread != null) {
                thread.interrupt();
                thread.join(5000);
            }
            try {
                SearchIndexWriter.close(IndexUtil.INDEX_DIR);
            } finally {
                lock.close();
            }
        }
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
