package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelephonyConstantTest {

    @Test
    public void messageUrisFollowTheSummaryType() {
        assertEquals("content://mms-sms-im/sms/7",
                TelephonyConstant.MessageSummary.getMessageUri(0, 7).toString());
        assertEquals("content://mms-sms-im/im/7",
                TelephonyConstant.MessageSummary.getMessageUri(3, 7).toString());
        assertEquals(ContentUris.withAppendedId(SecurityBoxProvider.CONTENT_URI, 7),
                TelephonyConstant.MessageSummary.getMessageUri(5, 7));
        long noon = new java.util.GregorianCalendar(2024, 4, 2, 12, 30).getTimeInMillis();
        long night = new java.util.GregorianCalendar(2024, 4, 2, 23, 59).getTimeInMillis();
        assertEquals(TelephonyConstant.MessageSummary.getGroupDate(noon),
                TelephonyConstant.MessageSummary.getGroupDate(night));
        assertEquals(new java.util.GregorianCalendar(2024, 4, 2).getTimeInMillis(),
                TelephonyConstant.MessageSummary.getGroupDate(noon));
        assertEquals(32, TelephonyConstant.MessageSummary.getSmsStatusFromDR(1));
        assertEquals(0, TelephonyConstant.MessageSummary.getSmsStatusFromDR(2));
        assertTrue(TelephonyConstant.Sms.isOutgoingFolder(6));
        assertFalse(TelephonyConstant.Sms.isOutgoingFolder(1));
    }
}
