package com.welrerio.scimitar.blockerfilter.numberfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog;

import com.android.providers.contacts.CallLogProvider;
import com.welrerio.host.TelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartBlockNumberUtilsTest {

    private Context mContext;

    @Before
    public void setUp() {
        TelephonyProvider.install();
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
    }

    private void add(Uri uri, String column, String number, int type) {
        ContentValues v = new ContentValues();
        v.put(column, number);
        v.put("type", type);
        v.put("date", 1000L);
        mContext.getContentResolver().insert(uri, v);
    }

    @Test
    public void numberSentToIsContacted_numberOnlyReceivedFromIsNot() {
        add(Uri.parse("content://sms"), "address", "13800138000", 2);
        add(Uri.parse("content://sms"), "address", "10086", 1);

        assertTrue(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "13800138000"));
        assertTrue(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "138-0013-8000"));
        assertFalse(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "10086"));
        assertFalse(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "13900139000"));
    }

    @Test
    public void outgoingCallCounts_incomingCallDoesNot() {
        add(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "5550100", CallLog.Calls.OUTGOING_TYPE);
        add(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER, "5550199", CallLog.Calls.INCOMING_TYPE);

        assertTrue(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "5550100"));
        assertFalse(SmartBlockNumberUtils.isContactedSoDoNotBlockNumber(mContext, "5550199"));
    }
}
