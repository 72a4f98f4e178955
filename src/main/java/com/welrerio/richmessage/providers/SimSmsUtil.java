/*
 * Builds SMS PDUs and passes them to SmsManager methods for the SIM (ICC), which are found and
 * invoked through reflection. createSubmitPdu and createDeliverPdu wrap an encoded PDU in a
 * SimSmsPdu. Its getPDU joins the service-centre address and the message body into one byte array.
 * The reflective calls keep no state between them and fetch the default SmsManager each time. Any
 * exception is caught and logged, and a default is returned: false or -1.
 */
package com.welrerio.richmessage.providers;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Arrays;

class SimSmsUtil {
    private static final 
    String LOG_TAG = "SimSmsUtil";

    /**
     * Invokes SmsManager's declared deleteMessageFromIcc(int) on the default instance. If the
     * method is absent or the call throws, the error is logged and false is returned.
     */
    static boolean deleteMessage(int mID) {
        boolean bReturn = false;

        try
        {
            
            SmsManager tSmsManager = SmsManager.getDefault();
            Class tClass = SmsManager.class;
            Class [] paras = new Class[1];
            paras[0] = int.class;
            Method get = tClass.getDeclaredMethod("deleteMessageFromIcc",paras);
            // setAccessible lets invoke reach a declared method that is not public; without it,
            // invoke would throw IllegalAccessException and the method would return false.
            get.setAccessible(true);
            Object[] para = new Object[1];
            para[0] = mID;
            // mID was boxed to Integer so invoke can pass it to the int parameter, and the Boolean
            // result is unboxed here.
            bReturn = (Boolean ) get.invoke(tSmsManager,para);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "when getsystem properties, get error=" + ex.toString());
        }
        return bReturn;
    }

    /**
     * Invokes insertMessageToIcc(byte[], byte[], int) with the SC address, the PDU and the status
     * in that order. It returns that method's Integer result, or -1 if the lookup or the call
     * fails.
     */
    static int insertMessage(byte [] mScAddress, byte [] mPDU, int status) {
        Log.i(LOG_TAG, "SimSmsUtil.insertMessage()");
        int iReturn = -1;

        try
        {
            
            SmsManager tSmsManager = SmsManager.getDefault();
            Class tClass = SmsManager.class;
            Class [] paras = new Class[3];
            paras[0] = byte[].class;
            paras[1] = byte[].class;
            paras[2] = int.class;
            Method get = tClass.getDeclaredMethod("insertMessageToIcc",paras);
            get.setAccessible(true);
            Object[] para = new Object[3];
            para[0] = mScAddress;
            para[1] = mPDU;
            para[2] = status;
            iReturn = (Integer ) get.invoke(tSmsManager,para);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "when getsystem properties, get error=" + ex.toString());
        }
        return iReturn;
    }

    /**
     * The argument order differs from insertMessage: the id, the status, then the PDU. Returns
     * false when reflection fails.
     */
    static boolean updateMessage(int mID, int status, byte [] mPDU) {
        boolean bReturn = false;

        try
        {
            
            SmsManager tSmsManager = SmsManager.getDefault();
            Class tClass = SmsManager.class;
            Class [] paras = new Class[3];
            paras[0] = int.class;
            paras[1] = int.class;
            paras[2] = byte[].class;
            Method get = tClass.getDeclaredMethod("updateMessageOnIcc",paras);
            get.setAccessible(true);
            Object[] para = new Object[3];
            para[0] = mID;
            para[1] = status;
            para[2] = mPDU;
            bReturn = (Boolean ) get.invoke(tSmsManager,para);
        }
        catch(Exception ex)
        {
            Log.e(LOG_TAG, "when getsystem properties, get error=" + ex.toString());
        }
        return bReturn;
    }

    /**
     * Encodes an outgoing SUBMIT PDU with SmsMessage.getSubmitPdu. The status is only copied into
     * the result and takes no part in the encoding.
     */
    static SimSmsPdu createSubmitPdu(String scAddress, String toAddress,
            String message, boolean statusReportRequested, int status) {
        SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(scAddress, toAddress, message,
                statusReportRequested);
        SimSmsPdu ret = new SimSmsPdu();
        ret.status = status;
        ret.encodedScAddress = pdu.encodedScAddress;
        ret.encodedMessage = pdu.encodedMessage;

        Log.d(LOG_TAG, "SC : " + scAddress);
        Log.d(LOG_TAG, "STATUS: " + status);
        Log.d(LOG_TAG, "PDU bytes: ScAddress[" + bytesToHexString(pdu.encodedScAddress) + "]");

        return ret;
    }
    
    /**
     * Builds an incoming DELIVER PDU through SmsMessageExt.getDeliverPdu. The status is carried
     * along unchanged, as in createSubmitPdu.
     */
    static SimSmsPdu createDeliverPdu(String scAddress, String fromAddress,
            long date_sent, boolean reply_path_present, String message, int status) {
        SmsMessageExt.DeliverPdu pdu = SmsMessageExt.getDeliverPdu(scAddress, fromAddress,
                date_sent, reply_path_present, message);
        SimSmsPdu ret = new SimSmsPdu();
        ret.status = status;
        ret.encodedScAddress = pdu.encodedScAddress;
        ret.encodedMessage = pdu.encodedMessage;

        Log.d(LOG_TAG, "SC : " + scAddress);
        Log.d(LOG_TAG, "STATUS: " + status);
        Log.d(LOG_TAG, "PDU bytes: ScAddress[" + bytesToHexString(pdu.encodedScAddress) + "]");

        return ret;
    }

    /**
     * Turns each byte into two lowercase hex digits. Masking with 0xFF makes negative bytes
     * positive, so -1 becomes 255, shown as "ff", and 10 becomes "a", padded to "0a". A null array
     * gives null.
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes != null) {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                String digit = Integer.toHexString(0xFF & bytes[i]);
                if (digit.length() < 2) {
                    digit = '0' + digit;
                }
    
                buf.append(digit);
            }

            return buf.toString();
        } else {
            return null;
        }
    }

    /**
     * Holds a status next to the two encoded parts, which stay separate until getPDU joins them.
     */
    static class SimSmsPdu {

        int status;
        byte[] encodedScAddress;
        byte[] encodedMessage;

        /**
         * Returns null when there is no message. Otherwise it returns the SC address bytes
         * followed by the message bytes: a 7-byte address and a 20-byte message give a 27-byte
         * array.
         */
        public byte[] getPDU() {
            byte[] retval;
            if (null == encodedMessage) {
                retval = null;
            } else {
                if (null != encodedScAddress && encodedScAddress.length > 0) {
                    retval = new byte[encodedScAddress.length + encodedMessage.length];
                    System.arraycopy(encodedScAddress, 0, retval, 0, encodedScAddress.length);
                    System.arraycopy(encodedMessage, 0, retval, encodedScAddress.length, encodedMessage.length);
                } else {
                    // no SC address: a zero length byte stands in for it
                    retval = new byte[encodedMessage.length + 1];
                    retval[0] = 0;
                    System.arraycopy(encodedMessage, 0, retval, 1, encodedMessage.length);
                }
            }
            return retval;
        }

        @Override
        public String toString() {
            // Arrays.toString prints the bytes as signed decimals, not as hex.
            return "SimSmsPdu: encodedScAddress = " + Arrays.toString(encodedScAddress) 
                    + ", encodedMessage = " + Arrays.toString(encodedMessage);
        }
    }

}
