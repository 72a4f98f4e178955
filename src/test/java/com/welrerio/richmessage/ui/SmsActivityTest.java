package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest {

    /** The activity that the system would start for an intent the app sends. */
    static String resolve(Intent intent) {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
    }

    /** The app's store outlives a test: an earlier test's messages are dropped. */
    static void clearSummary(Application app) {
        MmsSmsDatabaseHelper.getInstance(app).getWritableDatabase()
                .delete("message_summary", null, null);
    }

    /** Taps the first message of the main screen's inbox view; returns what the tap starts. */
    static Intent tapFirstInInbox(Application app) throws Exception {
        MessageListSwitcher list = Robolectric.buildActivity(MessageListSwitcher.class,
                new Intent(app, MessageListSwitcher.class)).setup().get();
        // the spinner's views: conversations, new, all, inbox, ...
        list.getActionBar().setSelectedNavigationItem(3);
        Object inbox = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            inbox = list.getFragmentManager().findFragmentByTag("fragment_message_list");
            if (inbox instanceof MessageFragmentUnread
                    && ((MessageFragmentUnread) inbox).getListAdapter() != null
                    && ((MessageFragmentUnread) inbox).getListAdapter().getCount() > 0) {
                break;
            }
            Thread.sleep(20);
        }
        ListView view = ((MessageFragmentUnread) inbox).getListView();
        view.performItemClick(null, 0, view.getAdapter().getItemId(0));
        return shadowOf(list).getNextStartedActivity();
    }

    /** The device's store, with an empty summary, holds one SMS of 13800138000 in its inbox. */
    private static Uri storeInInbox(Application app, String body) {
        TelephonyProvider.install();
        clearSummary(app);
        ContentValues in = new ContentValues();
        in.put("address", "13800138000");
        in.put("body", body);
        return app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
    }

    /**
     * A tap on an SMS in the inbox view opens it with its sender and body; reply and forward
     * start the composer and delete removes it.
     */
    @Test
    public void inboxTapOpensTheSmsAndItsButtonsWork() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri sms = storeInInbox(app, "lunch at noon?");

        Intent open = tapFirstInInbox(app);
        assertEquals(SmsActivity.class.getName(), resolve(open));

        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class, open).setup().get();
        TextView name = (TextView) activity.findViewById(R.id.name);
        for (int i = 0; i < 100 && name.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("13800138000", name.getText().toString());
        assertEquals("lunch at noon?",
                ((TextView) activity.findViewById(R.id.text)).getText().toString());

        activity.findViewById(R.id.bottom_button_1).performClick();
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SMS_REPLY_ACTION", reply.getAction());
        assertEquals(ComposeMessageActivity.class.getName(), resolve(reply));
        activity.findViewById(R.id.bottom_button_2).performClick();
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.SMS_FORWARD_ACTION", forward.getAction());
        assertEquals(ComposeMessageActivity.class.getName(), forward.getComponent().getClassName());

        activity.findViewById(R.id.bottom_button_3).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Cursor c = app.getContentResolver().query(sms, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A search word with a bracket is highlighted as typed in the SMS that the search opens. */
    @Test
    public void searchWordWithABracketIsHighlighted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        storeInInbox(app, "lunch (at noon)?");

        Intent open = tapFirstInInbox(app).putStringArrayListExtra("key_keywords",
                new ArrayList<String>(Arrays.asList("(at")));
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class, open).setup().get();
        TextView text = (TextView) activity.findViewById(R.id.text);
        for (int i = 0; i < 100 && text.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Spanned shown = (Spanned) text.getText();
        BackgroundColorSpan[] marks = shown.getSpans(0, shown.length(), BackgroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(6, shown.getSpanStart(marks[0]));
        assertEquals(9, shown.getSpanEnd(marks[0]));
    }
}
