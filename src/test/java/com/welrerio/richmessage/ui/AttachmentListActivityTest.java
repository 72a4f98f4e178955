package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentListActivityTest {

    /** The list shows the MMS's attachment parts by name, leaving out the SMIL and body text. */
    @Test
    public void listsAttachmentPartsOfTheMessage() {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyProvider.install();
        ContentValues pdu = new ContentValues();
        pdu.put("msg_box", 1);
        Uri mms = app.getContentResolver().insert(Uri.parse("content://mms"), pdu);
        Uri parts = Uri.parse(mms + "/part");
        insertPart(app, parts, "application/smil", "<smil.xml>", null);
        insertPart(app, parts, "text/plain", "<text_0.txt>", "hello");
        insertPart(app, parts, "audio/amr", "<voice.amr>", null);

        AttachmentListActivity activity = Robolectric.buildActivity(AttachmentListActivity.class,
                new Intent(app, AttachmentListActivity.class).setData(mms)).setup().get();
        ListAdapter adapter = activity.getListAdapter();
        assertEquals(1, adapter.getCount());
        TextView name = (TextView) adapter.getView(0, null, activity.getListView())
                .findViewById(android.R.id.text1);
        assertEquals("voice.amr", name.getText().toString());
    }

    private static void insertPart(Application app, Uri parts, String ct, String cl, String text) {
        ContentValues v = new ContentValues();
        v.put("ct", ct);
        v.put("cl", cl);
        v.put("text", text);
        app.getContentResolver().insert(parts, v);
    }
}
