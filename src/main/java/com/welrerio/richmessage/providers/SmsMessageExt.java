package com.welrerio.richmessage.providers;

import android.telephony.PhoneNumberUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// we use this class to generate DELIVER(MT) PDU for storing into SIM card
class SmsMessageExt {
    private static final 
    String LOG_TAG = "SmsMessageExt";
    
    static class DeliverPdu {
        byte[] encodedScAddress; // Null if not applicable.
        byte[] encodedMessage;

        @Override
        public String toString() {
            return "DeliverPdu: encodedScAddress = " + Arrays.toString(encodedScAddress) 
                    + ", encodedMessage = " + Arrays.toString(encodedMessage);
        }
    }

    /**
     * These are the limits of one unsegmented message: 160 septets in 7-bit, 140 octets in UCS-2.
     */
    private static final int MAX_USER_DATA_SEPTETS = 160;
    private static final int MAX_USER_DATA_BYTES = 140;

    /**
     * get an emulated DELIVER(MT) PDU object with provided parameters.
     * 
     * @param scAddress Service Center address.
     * @param fromAddress The address the message is from.
     * @param date_sent The data/time while SMS was sent.
     * @param reply_path_present True if reply path present.
     * @param message Text message.
     * @return A DeliverPdu object containing encoded data, or null if the message is too long.
     */
    static DeliverPdu getDeliverPdu(String scAddress, String fromAddress,
            long date_sent, boolean reply_path_present, String message) {
        // A null body is encoded as an empty message rather than failing.
        if (message == null) {
            message = "";
        }
        DeliverPdu ret = new DeliverPdu();
        ByteArrayOutputStream bo = new ByteArrayOutputStream(180);

        if(scAddress == null) {
            ret.encodedScAddress = null;
        } else {
            // This variant prefixes the BCD address with its length byte, which is the layout
            // getPDU relies on.
            ret.encodedScAddress = PhoneNumberUtils.networkPortionToCalledPartyBCDWithLength(scAddress);
        }
        int encodingType = 0;

        // User Data (and length); GSM 7-bit first, UCS-2 as fallback
        byte[] userData = null;
        try {
            Log.i(LOG_TAG, "Coding-Scheme: Gsm7Bit");
            try {
                // GsmAlphabet is internal, so it is looked up by name. Any exception from lookup
                // or encoding is rethrown to the outer catch, which switches to UCS-2.
                Class<?> gsmAlphabetClass = Class.forName("com.android.internal.telephony.GsmAlphabet");
                Class [] paras = new Class[1];
                paras[0] = String.class;
                Method get = gsmAlphabetClass.getMethod("stringToGsm7BitPacked", paras);
                get.setAccessible(true);
                userData = (byte[]) get.invoke(null, message);
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "when stringToGsm7BitPacked, get error=" + e.toString());
                throw e;
            }
            // first byte of the packed data is the septet count
            if ((userData[0] & 0xff) > (MAX_USER_DATA_SEPTETS)) {
                // Return null for failure
                Log.e(LOG_TAG, "Message too long");
                // An over-long 7-bit message fails here directly and is not retried as UCS-2.
                return null;
            }
            encodingType = 0x00; // Default/Gsm7Bit
        }
        catch (Exception ex) {
            Log.i(LOG_TAG, "Coding-Scheme: UCS-2 encoding, uncompressed");
            try {
                userData = message.getBytes("utf-16be");
            }
            catch (UnsupportedEncodingException uex) {
                Log.e(LOG_TAG, "Implausible UnsupportedEncodingException ", uex);
                return null;
            }
            // UCS-2 takes two bytes per character, so more than 70 characters exceeds 140 bytes.
            if (userData.length > MAX_USER_DATA_BYTES) {
                // Return null for failure
                Log.e(LOG_TAG, "Message too long");
                return null;
            }
            encodingType = 0x08;
        }

        // Low bits 00 mark SMS-DELIVER; bit 7 (0x80) is TP-Reply-Path.
        int mtiByte = 0;
        if(reply_path_present) {
            mtiByte = 0x80;
        }
        bo.write(mtiByte & 0xff);   // pdu-type
        
        // originating address
        if(fromAddress != null) {
            byte[] oaBytes = PhoneNumberUtils.networkPortionToCalledPartyBCD(fromAddress);            
            
            //oa addr-length
            int oaLength = (oaBytes.length -1) * 2;
            // The length counts digits, not bytes. The first byte is the address type and each
            // later byte holds two digits. A 0xF high nibble is filler for an odd count, so 5
            // digits give (4 - 1) * 2 - 1 = 5.
            if ((oaBytes[oaBytes.length - 1] & 0xF0) == 0xF0) {
                oaLength--;
            }
            bo.write(oaLength);
            bo.write(oaBytes, 0, oaBytes.length);
        } else {
            // oa addr-length
            bo.write(0x00);
            
            // oa addr type
            bo.write(0x80);
        }

        // TP-PID
        bo.write(0x00);

        // TP-DCS
        bo.write(encodingType);

        // TP-Service-Center-Time-Stamp
        byte[] scts = getSCTimeStampFromMillis(date_sent);
        bo.write(scts, 0, scts.length);

        // TP-User-Data-Length (already contained in the GSM 7-bit data)
        if (encodingType == 0x08) {
            // Only UCS-2 needs a length here, counted in bytes; the 7-bit data already starts with
            // its septet count.
            bo.write(userData.length & 0xff);
        }
        // TP-User-Data
        bo.write(userData, 0, userData.length);

        ret.encodedMessage = bo.toByteArray();
        return ret;
    }

    /**
     * Packs 0-99 as swapped-nibble BCD with units in the high nibble, so 25 gives 0x52. num %= 100
     * keeps two digits, so 113 gives 13.
     */
    private static byte intToBcdByte(int num) {
        num %= 100;
        return Integer.valueOf(num/10 + ((num % 10) << 4) & 0xff).byteValue();
    }

    private static byte[] getSCTimeStampFromMillis(long mPDUTimeStamp) {
        Date dateTime = new Date(mPDUTimeStamp);

        byte[] scts = new byte[7];

        // Date getters use the local zone. getYear() counts from 1900 and getMonth() from 0, hence
        // the +1.
        scts[0] = intToBcdByte(dateTime.getYear());
        scts[1] = intToBcdByte(dateTime.getMonth()+1); 
        scts[2] = intToBcdByte(dateTime.getDate());
        scts[3] = intToBcdByte(dateTime.getHours());
        scts[4] = intToBcdByte(dateTime.getMinutes());
        scts[5] = intToBcdByte(dateTime.getSeconds());

        GregorianCalendar c = new GregorianCalendar();
        c.setTimeInMillis(mPDUTimeStamp);

        // ZONE_OFFSET plus DST_OFFSET is the offset in effect. It becomes quarter hours below:
        // +8 h = 28,800,000 / 900,000 = 32, stored as 0x23.
        int offsetMillis = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);

        // time zone in quarters of an hour; bit 3 marks a negative offset
        int quarters = offsetMillis / (15 * 60 * 1000);
        scts[6] = intToBcdByte(Math.abs(quarters));
        if (quarters < 0) {
            scts[6] |= 0x08;
        }
        return scts;
    }
}
