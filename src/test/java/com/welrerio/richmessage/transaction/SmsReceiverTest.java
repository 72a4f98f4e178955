package com.welrerio.richmessage.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.welrerio.host.TelephonyProvider;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.MmsSmsDatabaseHelper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.ClassZeroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    // GSM SMS-DELIVER from 13800138000, data coding 0x10 (class 0, 7-bit), text "hello"
    private static final int[] CLASS_ZERO_PDU = { 0x00, 0x04, 0x0B, 0x81, 0x31, 0x08, 0x10, 0x83,
            0x00, 0xF0, 0x00, 0x10, 0x21, 0x60, 0x61, 0x21, 0x43, 0x65, 0x00, 0x05, 0xE8, 0x32,
            0x9B, 0xFD, 0x06 };

    private int inboxCount() {
        Cursor c = mApp.getContentResolver().query(TelephonyConstant.MessageSummary.CONTENT_URI,
                null, "type = 0 AND text_body = 'hello'", null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** A class-0 SMS from the radio is shown without being stored; OK stores it in the inbox. */
    @Test
    public void classZeroSmsIsShownAndSavedOnOk() throws Exception {
        TelephonyProvider.install();
        MmsSmsDatabaseHelper.getInstance(mApp).getWritableDatabase()
                .delete("message_summary", null, null);
        byte[] pdu = new byte[CLASS_ZERO_PDU.length];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) CLASS_ZERO_PDU[i];
        }
        mApp.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .setPackage(mApp.getPackageName())
                .putExtra("pdus", new Object[] { pdu }).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent received;
        do {
            received = shadowOf(mApp).getNextStartedService();
        } while (!SmsReceiverService.class.getName().equals(received.getComponent().getClassName()));
        Robolectric.buildService(SmsReceiverService.class, received).create().startCommand(0, 1);
        Intent show = null;
        for (int i = 0; i < 100 && show == null; i++) {
            Thread.sleep(20);
            show = shadowOf(mApp).getNextStartedActivity();
        }
        assertEquals(ClassZeroActivity.class.getName(), show.getComponent().getClassName());

        ClassZeroActivity activity = Robolectric.buildActivity(ClassZeroActivity.class, show)
                .setup().get();
        assertEquals("hello", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals(activity.getString(R.string.FromLabel) + " 13800138000",
                ((TextView) activity.findViewById(R.id.from)).getText().toString());
        assertEquals(0, inboxCount());

        activity.findViewById(R.id.ok_btn).performClick();
        for (int i = 0; i < 100 && inboxCount() == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, inboxCount());
    }
}
