package com.welrerio.richmessage.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.ServiceLodingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WapPushReceiverTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    // GSM SMS-DELIVER from 13800138000, 2012-06-16 12:34:56, no user data
    private static final byte[] SMS_PDU = bytes(0x00, 0x04, 0x0B, 0x81, 0x31, 0x08, 0x10, 0x83,
            0x00, 0xF0, 0x00, 0x00, 0x21, 0x60, 0x61, 0x21, 0x43, 0x65, 0x00, 0x00);

    @Before
    public void setUp() {
        TelephonyProvider.install();
        MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase()
                .delete("message_summary", null, null);
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** WBXML: version, public id, utf-8, no string table, then the body tokens. */
    private static byte[] wbxml(int publicId, Object... tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x02);
        out.write(publicId);
        out.write(0x6A);
        out.write(0x00);
        for (Object token : tokens) {
            if (token instanceof String) {
                out.write(0x03);
                byte[] s = ((String) token).getBytes(StandardCharsets.UTF_8);
                out.write(s, 0, s.length);
                out.write(0x00);
            } else {
                out.write((Integer) token);
            }
        }
        return out.toByteArray();
    }

    /** The radio's push; Robolectric keeps no mime type of a manifest filter, so none is set. */
    private void push(int wspType, byte[] data) {
        Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER")
                .setPackage(mApp.getPackageName())
                .putExtra("pdu", SMS_PDU).putExtra("header", bytes(wspType))
                .putExtra("data", data).putExtra("format", "3gpp");
        mApp.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String inbox(String column) {
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                new String[] { column }, "msg_box=1 AND type=0", null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            sb.append(c.getString(0));
        }
        c.close();
        return sb.toString();
    }

    @Test
    public void serviceIndicationIsStoredAsInboxSms() {
        // <si><indication href="http://www.example.com/">Hello</indication></si>
        push(0xAE, wbxml(0x05, 0x45, 0xC6, 0x0D, "example", 0x85,
                0x01, "Hello", 0x01, 0x01));
        assertEquals("Hello\nhttp://www.example.com/", inbox("text_body"));
        assertEquals("13800138000", inbox("address"));
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void serviceIndicationOfAnUnknownCharsetIsStored() {
        byte[] data = wbxml(0x05, 0x45, 0xC6, 0x0D, "example", 0x85, 0x01, "Hello", 0x01, 0x01);
        data[2] = 0x00; // charset unknown
        push(0xAE, data);
        assertEquals("Hello\nhttp://www.example.com/", inbox("text_body"));
    }

    @Test
    public void serviceLoadingIsStoredAndOpensItsHref() {
        // <sl href="http://www.example.com/"/>
        push(0xB0, wbxml(0x06, 0x85, 0x0A, "example", 0x85, 0x01));
        assertEquals("\nhttp://www.example.com/", inbox("text_body"));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ServiceLodingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://www.example.com/",
                started.getStringExtra(WapPushReceiver.SL_HREF_KEY));
        assertEquals("13800138000", started.getStringExtra(WapPushReceiver.SL_ADDRESS_KEY));
    }

    /** A link that no installed app opens: confirming it closes the screen. */
    @Test
    public void serviceLoadingLinkThatNoAppOpensClosesTheScreen() {
        // <sl href="rtsp://media.example.com/news"/>
        push(0xB0, wbxml(0x06, 0x85, 0x08, "rtsp://media.example.com/news", 0x01));
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals("rtsp://media.example.com/news",
                started.getStringExtra(WapPushReceiver.SL_HREF_KEY));
        shadowOf(mApp).checkActivities(true);
        ServiceLodingActivity screen = Robolectric.buildActivity(ServiceLodingActivity.class,
                started).setup().get();
        screen.findViewById(R.id.ok_btn).performClick();
        assertTrue(screen.isFinishing());
    }
}
