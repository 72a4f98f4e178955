package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageListSwitcherTest {

    /** The spinner's first view lists the conversations; a tap opens the thread's messages. */
    @Test
    public void conversationViewListsThreadsAndOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        ContentValues in = new ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);

        MessageListSwitcher activity = Robolectric.buildActivity(MessageListSwitcher.class,
                new Intent(app, MessageListSwitcher.class)).setup().get();
        MessageFragmentConversation list = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list = (MessageFragmentConversation) activity.getFragmentManager()
                    .findFragmentByTag("fragment_message_list");
            if (list.getListAdapter() != null && list.getListAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(1, list.getListAdapter().getCount());
        list.getListView().performItemClick(null, 0, list.getListAdapter().getItemId(0));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13800138000", open.getStringExtra("address"));
        assertEquals(list.getListAdapter().getItemId(0), open.getLongExtra("thread_id", 0));
    }

    /** Choosing the spam view in the spinner lists the spam messages. */
    @Test
    public void spamViewListsSpam() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        ContentValues spam = new ContentValues();
        spam.put("address", "10690000");
        spam.put("body", "you won");
        spam.put("type", 0);
        app.getContentResolver().insert(TelephonyConstant.SPAM.CONTENT_URI, spam);

        MessageListSwitcher activity = Robolectric.buildActivity(MessageListSwitcher.class,
                new Intent(app, MessageListSwitcher.class)).setup().get();
        activity.getActionBar().setSelectedNavigationItem(6);
        ListAdapter adapter = null;
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MessageFragmentSpam list = (MessageFragmentSpam) activity.getFragmentManager()
                    .findFragmentByTag("fragment_message_list");
            adapter = list.getListAdapter();
            if (adapter != null && adapter.getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        assertEquals(1, adapter.getCount());
    }
}
