package com.welrerio.richmessage.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Profile;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * The user's own phone numbers: those of the profile ("me") contact of the contacts database.
 */
public class ContactSelf {
    private static final String TAG = "ContactSelf";
    private static final Uri PROFILE_DATA_URI = Uri.withAppendedPath(Profile.CONTENT_URI,
            "data");

    private static ArrayList<String> sNumbers = new ArrayList<String>();

    public static void init(Context context) {
        updateContactSelfInfo(context);
    }

    /** Reads the profile's numbers again (after the profile contact changed). */
    public static void updateContactSelfInfo(Context context) {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor c = null;
        try {
            c = context.getContentResolver().query(PROFILE_DATA_URI,
                    new String[] { Phone.NUMBER }, Data.MIMETYPE + "=?",
                    new String[] { Phone.CONTENT_ITEM_TYPE }, null);
            while (c != null && c.moveToNext()) {
                if (!TextUtils.isEmpty(c.getString(0))) {
                    numbers.add(c.getString(0));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "reading the profile failed: " + e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        synchronized (ContactSelf.class) {
            sNumbers = numbers;
        }
    }

    public static synchronized boolean isContactSelfNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        for (String own : sNumbers) {
            if (PhoneNumberUtils.compare(own, number)) {
                return true;
            }
        }
        return false;
    }
}
