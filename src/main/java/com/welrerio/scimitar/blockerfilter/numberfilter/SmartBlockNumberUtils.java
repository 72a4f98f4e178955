/*
 * Decides whether a number should be kept from blocking because the user has reached it before,
 * either by a sent SMS or by an outgoing call. Each check runs one query against a system
 * provider, the SMS store or the call log. The query uses a PHONE_NUMBERS_EQUAL selection with the
 * number and a type value bound as arguments. A check is true when any row matches. A null cursor
 * or any exception gives false.
 */
package com.welrerio.scimitar.blockerfilter.numberfilter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

import com.welrerio.scimitar.blockerfilter.ScimitarLog;

public class SmartBlockNumberUtils {
    private static final String TAG = "SmartBlockNumberUtils";
    public static final String CALL_C2_LOG_TYPE = CallLog.Calls.TYPE;
    public static final String CALL_C3_NUMBER = CallLog.Calls.NUMBER;
    public static final String SMS_C2_LOG_TYPE = "type";
    public static final String SMS_C3_NUMBER = "address";
    public static final int LOG_TYPE_OUTGOING = CallLog.Calls.OUTGOING_TYPE;
    /**
     * Type value for sent messages in the SMS provider's type column; it is bound to the query as
     * the string "2".
     */
    public static final int LOG_TYPE_SENT = 2;
    private static final Uri SYSSMSURI = Uri.parse("content://sms");
    private static final Uri SYSCALLURI = CallLog.Calls.CONTENT_URI;


    /**
     * For column "address" this returns PHONE_NUMBERS_EQUAL(address,?), so the number is bound as
     * an argument rather than spliced into the SQL.
     */
    private final static String getPhoneNumbersEqual(String column){
        return "PHONE_NUMBERS_EQUAL" + "(" + column + "," + "?" +")";
    }

    /**
     * Short-circuits, so the call log is queried only when no sent SMS matched.
     */
    public static boolean isContactedSoDoNotBlockNumber(Context context, String number){
        // if sms send to the number or call out to the number before,do
        // not block the number.
        return isSendMessageToNumber(context,number) || isCallToNumber(context, number);
    }

    private static boolean isSendMessageToNumber(Context context, String number){
        boolean isSendToTheNumber = false;
        Cursor cursor = null;
        try{
            // The two placeholders are bound in order: first the number, then the sent type.
            cursor = context.getContentResolver().query(SYSSMSURI,
                    new String[]{SMS_C3_NUMBER,SMS_C2_LOG_TYPE},
                    getPhoneNumbersEqual(SMS_C3_NUMBER) + " AND " + SMS_C2_LOG_TYPE + "=?",
                    new String[]{number,String.valueOf(LOG_TYPE_SENT)},
                    null);
            // Any matching row counts; the rows themselves are never read.
            if(cursor != null && cursor.getCount() > 0){
                isSendToTheNumber = true;
            }

        }catch (Exception e){
                ScimitarLog.e(TAG, e.toString(), e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return isSendToTheNumber;
    }

    private static boolean isCallToNumber(Context context, String number){
        boolean isSendToTheNumber = false;
        Cursor cursor = null;
        try{
            // Same pattern as the SMS check, run against the call log with the outgoing-call type.
            cursor = context.getContentResolver().query(SYSCALLURI,
                    new String[]{CALL_C3_NUMBER,CALL_C2_LOG_TYPE},
                    getPhoneNumbersEqual(CALL_C3_NUMBER) + " AND " + CALL_C2_LOG_TYPE + "=?",
                    new String[]{number,String.valueOf(LOG_TYPE_OUTGOING)},
                    null);
            if(cursor != null && cursor.getCount() > 0){
                isSendToTheNumber = true;
            }

        }catch (Exception e){
            ScimitarLog.e(TAG, e.toString(), e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return isSendToTheNumber;
    }

}
