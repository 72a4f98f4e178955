/*
 * Stand-in for the device's SIM card, where the app reaches it through the phone's services: the
 * SMS records on the card (EF_SMS), which SmsManager reads, rewrites and frees through the ISms
 * service, and the card's presence, which TelephonyManager.hasIccCard asks the phone service
 * (ITelephony) for. Robolectric has neither. install() registers both with Robolectric's
 * ServiceManager, for one test or the start; store() puts a message on the card.
 * A record is the message's status on the card (1 read, 3 unread, 5 sent, 7 unsent, 0 free)
 * followed by its PDU (SMSC address and TPDU), padded with 0xFF to 176 bytes.
 */
package com.welrerio.host;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.SmsRawData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowServiceManager;

public class SimCard extends ISms.Default {
    private static final int RECORD_SIZE = 176;

    /** record i is the card's index i + 1; null is a free record */
    private final List<byte[]> records = new ArrayList<byte[]>();

    public static SimCard install() {
        SimCard card = new SimCard();
        ShadowServiceManager.addBinderService("isms", ISms.class, card);
        ShadowServiceManager.addBinderService(Context.TELEPHONY_SERVICE, ITelephony.class,
                new ITelephony.Default() {
                    @Override
                    public boolean hasIccCardUsingSlotIndex(int slotIndex) {
                        return true;
                    }
                });
        // a service handle that TelephonyManager kept from before would bypass the card
        TelephonyManager.disableServiceHandleCaching();
        return card;
    }

    /** Puts a message on the first free record; gives its index on the card. */
    public synchronized int store(int status, byte[] pdu) {
        int index = records.indexOf(null);
        if (index < 0) {
            records.add(null);
            index = records.size() - 1;
        }
        records.set(index, record(status, pdu));
        return index + 1;
    }

    /** The number of messages on the card. */
    public synchronized int count() {
        int n = 0;
        for (byte[] r : records) {
            n += r == null ? 0 : 1;
        }
        return n;
    }

    @Override
    public synchronized List<SmsRawData> getAllMessagesFromIccEfForSubscriber(int subId,
            String callingPackage) {
        List<SmsRawData> all = new ArrayList<SmsRawData>();
        for (byte[] r : records) {
            all.add(r == null ? null : new SmsRawData(r.clone()));
        }
        return all;
    }

    /** Rewrites the record at index with status and pdu; status 0 frees it. */
    @Override
    public synchronized boolean updateMessageOnIccEfForSubscriber(int subId,
            String callingPackage, int index, int status, byte[] pdu) {
        if (index < 1 || index > records.size() || records.get(index - 1) == null) {
            return false;
        }
        records.set(index - 1, status == 0 ? null : record(status, pdu));
        return true;
    }

    @Override
    public int getPreferredSmsSubscription() {
        return 1;
    }

    private static byte[] record(int status, byte[] pdu) {
        byte[] r = new byte[RECORD_SIZE];
        Arrays.fill(r, (byte) 0xFF);
        r[0] = (byte) status;
        System.arraycopy(pdu, 0, r, 1, Math.min(pdu.length, RECORD_SIZE - 1));
        return r;
    }
}
