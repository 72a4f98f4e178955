package com.welrerio.richmessage.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.welrerio.richmessage.transaction.MmsSystemEventReceiver;
import com.welrerio.richmessage.ui.MessageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NumberLocationProviderTest {

    /** Once the location plug-in is installed, a number's location is looked up and shown as
     * "province·city"; before, and for a block the table lacks, there is none. */
    @Test
    public void installedLocationPluginShowsANumbersLocation() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(MessageUtils.getLocationByNumber("13904110000", app));

        // as the system tells of the new package (Robolectric routes no data-carrying broadcast
        // to a manifest receiver)
        new MmsSystemEventReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.welrerio.richmessage.plugin.location")));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("辽宁·大连", MessageUtils.getLocationByNumber("+8613904110000", app));
        assertNull(MessageUtils.getLocationByNumber("13700000000", app));
    }
}
