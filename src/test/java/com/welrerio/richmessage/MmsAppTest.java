package com.welrerio.richmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.welrerio.richmessage.ui.MessageUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmsAppTest {

    /** The main process runs the whole init chain, then START_UP reaches its receivers. */
    @Test
    public void startRunsTheInitChainAndStartUpReachesItsReceivers() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, MmsApp.getApplication());
        // the notification defaults and the MMS limits of res/xml
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("pref_key_notifications_setting", null));
        assertEquals(300, MessageUtils.MESSAGE_SIZE_LIMIT);

        shadowOf(Looper.getMainLooper()).idle();
        Set<String> started = new HashSet<String>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getComponent().getClassName());
        }
        // the system events service, started by MmsSystemEventReceiver
        assertTrue(started.toString(), started.contains("com.welrerio.richmessage.transaction.SystemEventService"));
        // the service numbers' loader, started by BootHandler, and the search session
        assertTrue(started.toString(), started.contains("com.welrerio.richmessage.sn.ServiceNumberServer"));
        assertNotNull(com.welrerio.search.core.SearchGlobalSession.currentContext);
    }
}
