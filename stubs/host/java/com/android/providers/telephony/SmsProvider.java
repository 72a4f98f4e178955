/*
 * Stand-in for the device's SMS store (content://sms), which Robolectric lacks: the sms table
 * with the columns this app reads. Registered by tests, not by the app's manifest.
 */
package com.android.providers.telephony;

import com.android.providers.TableProvider;

public class SmsProvider extends TableProvider {

    public SmsProvider() {
        super("sms", "thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                + " date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                + " status INTEGER DEFAULT -1, type INTEGER, subject TEXT, body TEXT,"
                + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0");
    }
}
