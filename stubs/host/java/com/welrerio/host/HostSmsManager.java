/*
 * Stand-in for the device's SMS service where SmsManager.divideMessage reaches it: under
 * Robolectric no SMS service stands behind SmsManager, and divideMessage throws "Sms is not
 * supported". This shadow divides the text as the device does, with the platform's own
 * SmsMessage.fragmentText for the default subscription, and keeps Robolectric's record of the
 * messages sent. src/test/resources/robolectric.properties installs it for every test and the start.
 */
package com.welrerio.host;

import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class HostSmsManager extends ShadowSmsManager {

    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text is null");
        }
        return SmsMessage.fragmentText(text);
    }
}
