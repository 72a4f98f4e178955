package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QuickMessageActivityTest {

    /** The popup of a received SMS lists its actions; reply opens compose, delete removes it. */
    @Test
    public void popupListsActionsAndRunsReplyAndDelete() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        ContentValues in = new ContentValues();
        in.put("address", "13800138000");
        in.put("body", "hello");
        Uri uri = app.getContentResolver().insert(TelephonyConstant.Sms.Inbox.CONTENT_URI, in);
        Intent intent = new Intent(app, QuickMessageActivity.class).setData(uri)
                .putExtra("mode", 2);
        intent.setSourceBounds(new Rect(0, 100, 480, 160));

        ListView list = popup(intent);
        String labels = "";
        for (int i = 0; i < list.getCount(); i++) {
            labels += list.getItemAtPosition(i) + ";";
        }
        assertEquals("Call;Reply;Forward;Delete;Add to contacts;Share;", labels);
        list.performItemClick(null, 1, 1);
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(ComposeMessageActivity.SMS_REPLY_ACTION, reply.getAction());
        assertEquals(uri, reply.getData());

        popup(intent).performItemClick(null, 3, 3);
        Cursor c = app.getContentResolver().query(uri, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** A message gone before its popup opens shows a toast and no popup. */
    @Test
    public void missingMessageShowsToastAndNoPopup() {
        TelephonyProvider.install();
        Robolectric.buildActivity(QuickMessageActivity.class, new Intent()
                .setData(Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI, "999"))
                .putExtra("mode", 2)).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_not_exist),
                ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static ListView popup(Intent intent) {
        Robolectric.buildActivity(QuickMessageActivity.class, intent).setup();
        return (ListView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
    }
}
