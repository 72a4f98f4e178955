package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;

import com.welrerio.host.UpdateServer;
import com.welrerio.richmessage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the main screen does as it starts: the wizard, and the automatic update check. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenStartTest {

    private static SharedPreferences wizard() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                ImSettingWizard.IM_SETTING_WIZARD, 0);
    }

    private static Activity open() {
        return Robolectric.buildActivity(MessageListSwitcher.class).setup().get();
    }

    /** The first start shows the wizard; once left, it shows again only after an update. */
    @Test
    public void firstStartShowsTheWizardOnce() {
        MessageListSwitcherTest.store();
        Intent started = shadowOf(open()).getNextStartedActivity();
        assertEquals(ImSettingWizard.class.getName(), started.getComponent().getClassName());
        ActivityController<ImSettingWizard> shown =
                Robolectric.buildActivity(ImSettingWizard.class, started).setup();
        shown.get().findViewById(R.id.start).performClick();
        shown.pause().stop().destroy();
        assertNull(shadowOf(open()).getNextStartedActivity());

        wizard().edit().putString(ImSettingWizard.APP_VERISON_NAME, "0.9").commit();
        assertEquals(ImSettingWizard.class.getName(),
                shadowOf(open()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A day after the wizard the start asks the update server in the background: a newer version
     * is offered at the next start; when there is none, nothing is said.
     */
    @Test
    public void dailyCheckOffersANewerVersionAtTheNextStart() throws Exception {
        Application app = MessageListSwitcherTest.store();
        Robolectric.buildActivity(ImSettingWizard.class).setup().destroy(); // shown today
        UpdateServer server = new UpdateServer();
        System.setProperty("update.server.url", server.url());
        try {
            server.release(app.getPackageName(), 2, "Faster lists", new byte[2048]);
            checkADayLater(ImSettingWizard.NEED_AUTO_UPDATE);
            assertNull(ShadowDialog.getLatestDialog());
            open();
            for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            String offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            assertTrue(offer, offer.contains("Current version: 1\r\nLatest version: 2\r\n"));

            server.release(app.getPackageName(), 1, "", new byte[0]);
            Dialog offered = ShadowDialog.getLatestDialog();
            checkADayLater(ImSettingWizard.NOT_NEED_AUTO_UPDATE);
            open();
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(offered, ShadowDialog.getLatestDialog());
            assertEquals(0, ShadowToast.shownToastCount());
        } finally {
            System.clearProperty("update.server.url");
            server.stop();
        }
    }

    /** Opens the main screen a day after the last check; returns once the check stored found. */
    private static void checkADayLater(int found) throws Exception {
        wizard().edit().putLong(ImSettingWizard.AUTO_UPDATE_TIME,
                System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commit();
        open();
        for (int i = 0; i < 100 && wizard().getInt(ImSettingWizard.AUTO_UPDATE, -1) != found; i++) {
            Thread.sleep(50);
        }
        assertEquals(found, wizard().getInt(ImSettingWizard.AUTO_UPDATE, -1));
    }
}
