/*
 * Stand-in for the device's ResultReceiver delivery: Robolectric's own shadow calls
 * onReceiveResult at once on the sending thread, where the device posts it to the receiver's
 * Handler (ImTransport answers ShareImActivity from its worker thread, and the activity's receiver
 * touches views). This empty shadow replaces Robolectric's, so the platform's own send runs.
 * src/test/resources/robolectric.properties installs it for every test and the start.
 */
package com.welrerio.host;

import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;

@Implements(ResultReceiver.class)
public class HostResultReceiver {
}
