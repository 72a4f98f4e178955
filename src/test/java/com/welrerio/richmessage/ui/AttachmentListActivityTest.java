package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentListActivityTest {

    /**
     * The list shows the MMS's attachment parts by name, leaving out the SMIL and body text; a
     * tap opens the part in the viewer of its type.
     */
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

        // the device's storage card is in: parts open from there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.getListView().performItemClick(null, 0, adapter.getItemId(0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://mms/part/" + adapter.getItemId(0)), view.getData());
        assertEquals("audio/amr", view.getType());
    }

    private static void insertPart(Application app, Uri parts, String ct, String cl, String text) {
        ContentValues v = new ContentValues();
        v.put("ct", ct);
        v.put("cl", cl);
        v.put("text", text);
        app.getContentResolver().insert(parts, v);
    }
}
