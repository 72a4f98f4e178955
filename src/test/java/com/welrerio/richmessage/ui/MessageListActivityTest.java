package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListActivityTest {

    /** The inbox view lists the received message, and not the sent one. */
    @Test
    public void inboxViewListsReceivedMessages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase().delete("message_summary", null, null);
        ContentValues in = new ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        ContentValues out = new ContentValues();
        out.put("address", "13800138000");
        out.put("body", "hi");
        app.getContentResolver().insert(TelephonyConstant.Sms.Outbox.CONTENT_URI, out);

        Activity activity = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(app, MessageListActivity.class).putExtra("viewIndex", 1)).setup().get();
        MessageFragmentUnread list = (MessageFragmentUnread) activity.getFragmentManager()
                .findFragmentByTag("fragment_message_list");
        ListAdapter adapter = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            adapter = list.getListAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(1, adapter.getCount());
        assertEquals("Inbox", activity.getActionBar().getTitle().toString());
    }
}
