package com.welrerio.richmessage.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.welrerio.host.UpdateServer;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.plugin.ManagePluginsActivity;

import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /** Taps a preference row the way the list does. */
    static void click(PreferenceActivity a, String key) {
        PreferenceScreen screen = a.getPreferenceScreen();
        Preference p = a.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == p) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    static String next(Application app) {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The main settings open the sub-screens and the about screen, which shows the version. */
    @Test
    public void mainSettingsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        MessagingPreferenceActivity a = Robolectric.setupActivity(MessagingPreferenceActivity.class);
        assertEquals(null, a.findPreference(MessagingPreferenceActivity.DEBUG_SETTING_KEY));
        assertEquals("Current version: 1.0",
                a.findPreference("pref_key_check_update").getSummary().toString());
        click(a, "pref_key_sms_mms_settings");
        assertEquals(SmsMmsSettingsActivity.class.getName(), next(app));
        click(a, "pref_key_notification_settings");
        assertEquals(NotificationSettingsActivity.class.getName(), next(app));
        click(a, "pref_key_im_settings");
        assertEquals(IPSettingsActivity.class.getName(), next(app));
        click(a, "pref_key_welcome");
        assertEquals(ImSettingWizard.class.getName(), next(app));
        click(a, "pref_key_about");
        assertEquals(AboutViewActivity.class.getName(), next(app));

        AboutViewActivity about = Robolectric.setupActivity(AboutViewActivity.class);
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());
    }

    /** The plug-in entry opens the plug-in screen, which is titled like the entry. */
    @Test
    public void pluginEntryOpensThePluginScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MessagingPreferenceActivity a = Robolectric.setupActivity(MessagingPreferenceActivity.class);
        click(a, "pref_key_plugins");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ManagePluginsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Plug-ins and skins", app.getPackageManager().getActivityInfo(
                opened.getComponent(), 0).loadLabel(app.getPackageManager()).toString());
    }

    /** The update check asks the update server: a newer version there is offered, the same one
     * is reported up to date. */
    @Test
    public void checkUpdateOffersANewerVersionOrSaysUpToDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpdateServer server = new UpdateServer();
        System.setProperty("update.server.url", server.url());
        try {
            server.release(app.getPackageName(), 2, "Faster lists", new byte[2048]);
            MessagingPreferenceActivity a = Robolectric.setupActivity(MessagingPreferenceActivity.class);
            click(a, "pref_key_check_update");
            // the progress dialog shows first, the offer replaces it
            String offer = "";
            for (int i = 0; i < 100 && !offer.contains("Latest"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(50);
                offer = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            }
            assertTrue(offer, offer.contains("Current version: 1\r\nLatest version: 2\r\n"));
            assertTrue(offer, offer.contains("Faster lists"));

            server.release(app.getPackageName(), 1, "", new byte[0]);
            click(a, "pref_key_check_update");
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
                Thread.sleep(50);
            }
            assertEquals("Messages is up to date.", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("update.server.url");
            server.stop();
        }
    }

    /** An update check that reaches no server closes its progress dialog and says so. */
    @Test
    public void checkUpdateWithoutTheServerClosesItsDialog() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("update.server.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        try {
            MessagingPreferenceActivity a = Robolectric.setupActivity(MessagingPreferenceActivity.class);
            click(a, "pref_key_check_update");
            for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Server error: ConnectException", ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("update.server.url");
        }
    }

    /** A report switch is stored where the SMS sender reads it. */
    @Test
    public void smsMmsSettingsStoreDeliveryReports() {
        Application app = RuntimeEnvironment.getApplication();
        SmsMmsSettingsActivity a = Robolectric.setupActivity(SmsMmsSettingsActivity.class);
        click(a, "pref_key_sms_delivery_reports");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_key_sms_delivery_reports", false));
    }

    /** Notifications off (value 3) turns the ringtone and vibrate items off; the ringtone opens its list. */
    @Test
    public void notificationTypeOffDisablesRingtoneAndVibrate() {
        Application app = RuntimeEnvironment.getApplication();
        // the start stores the XML default, which the notifier reads
        assertEquals("content://settings/system/notification_sound", PreferenceManager
                .getDefaultSharedPreferences(app).getString("pref_key_ringtone", null));
        NotificationSettingsActivity a = Robolectric.setupActivity(NotificationSettingsActivity.class);
        Preference ringtone = a.findPreference("pref_key_ringtone");
        click(a, "pref_key_ringtone");
        assertEquals(RingListActivity.class.getName(), next(app));
        a.findPreference("pref_key_notifications_setting").getOnPreferenceChangeListener()
                .onPreferenceChange(a.findPreference("pref_key_notifications_setting"), "3");
        assertFalse(ringtone.isEnabled());
        assertFalse(a.findPreference("pref_key_vibrateWhen").isEnabled());
    }

    /** Restore defaults on the notification screen resets its items, not the other settings. */
    @Test
    public void notificationRestoreDefaultsKeepsOtherSettings() {
        Application app = RuntimeEnvironment.getApplication();
        click(Robolectric.setupActivity(SmsMmsSettingsActivity.class), "pref_key_sms_delivery_reports");
        NotificationSettingsActivity a = Robolectric.setupActivity(NotificationSettingsActivity.class);
        click(a, "pref_key_enable_popup_window_for_new_message");
        shadowOf(a).clickMenuItem(1);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_key_enable_popup_window_for_new_message", false));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("pref_key_sms_delivery_reports", false));
    }

    /** The IM settings open the security box entrance, and the IM switch off is stored. */
    @Test
    public void imSettingsOpenSecurityBox() {
        Application app = RuntimeEnvironment.getApplication();
        IPSettingsActivity a = Robolectric.setupActivity(IPSettingsActivity.class);
        assertEquals("Attachment", a.findPreference("pref_key_vcard_type").getSummary().toString());
        click(a, "pref_key_manage_security_box");
        assertEquals(SecurityBoxEntrance.class.getName(), next(app));
        CheckBoxPreference im = (CheckBoxPreference) a.findPreference("pref_key_im_on");
        assertFalse(im.isChecked());
    }
}
