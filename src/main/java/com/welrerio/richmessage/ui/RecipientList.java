package com.welrerio.richmessage.ui;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * The recipients of a message being written.
 */
public class RecipientList {

    public static class Recipient {
        /** Whether the text is a phone number, such as "+86 138-0013-8000" or "10086". */
        public static boolean isPhoneNumber(String number) {
            return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number.trim()).matches();
        }
    }
}
