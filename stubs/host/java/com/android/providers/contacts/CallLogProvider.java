/*
 * Stand-in for the device's call log (content://call_log/calls), which Robolectric lacks: the
 * calls table with the columns this app reads. Registered by tests, not by the app's manifest.
 */
package com.android.providers.contacts;

import com.android.providers.TableProvider;

public class CallLogProvider extends TableProvider {

    public CallLogProvider() {
        super("calls", "number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                + " new INTEGER DEFAULT 1, name TEXT");
    }
}
