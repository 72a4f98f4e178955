package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.util.MessageViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageViewSwitchAdapterTest {

    /** Each drop-down row names a message view and counts its messages. */
    @Test
    public void dropDownRowShowsViewNameAndCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase().delete("message_summary", null, null);
        ContentValues in = new ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        shadowOf(Looper.getMainLooper()).idle();

        MessageViewSwitchAdapter adapter = new MessageViewSwitchAdapter(app, Arrays.asList(
                MessageViewManager.VIEW_INBOX, MessageViewManager.VIEW_SENT));
        View row = adapter.getDropDownView(0, null, new FrameLayout(app));
        TextView count = (TextView) row.findViewById(R.id.msg_count);
        for (int i = 0; i < 100 && count.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Inbox", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("(1)", count.getText().toString());
    }
}
