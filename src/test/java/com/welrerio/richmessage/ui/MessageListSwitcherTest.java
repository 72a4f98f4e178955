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
        activity.getActionBar().setSelectedNavigationItem(5);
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
