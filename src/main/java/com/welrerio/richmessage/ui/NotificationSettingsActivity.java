/*
 * Shows the notification settings screen. It covers notification type, ringtone, vibrate timing
 * and the new-message popup, and keeps their summaries and enabled states in step with the stored
 * values. onCreate loads the vibrate label and value arrays before setMessagePreferences, because
 * adjustVibrateSummary reads them. setMessagePreferences binds the entries, picks a row layout for
 * the theme and migrates the old boolean vibrate key. It also disables ringtone and vibrate when
 * the third notification type is selected. onPreferenceChange redoes the same summary and enable
 * logic as the user changes values. Restoring defaults removes only this screen's keys and
 * rebuilds it.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.DefaultRingtonePreference;
import com.welrerio.richmessage.util.ThemeManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

/**
 *Notification setting
 */
public class NotificationSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener  {
    
	// Preference Keys for notifications
	public static final String MMS_PREFERENCES_NAME ="com.welrerio.richmessage_preferences";
    public static final String NOTIFICATIN_TYPE_SETTING = "pref_key_notifications_setting";
    public static final String NOTIFICATION_RINGTONE = "pref_key_ringtone";
    /**
     * Read only when migrating into NOTIFICATION_VIBRATE_WHEN; restoring defaults removes it too.
     */
    public static final String NOTIFICATION_VIBRATE = "pref_key_vibrate"; // boolean, deprecated
    public static final String NOTIFICATION_VIBRATE_WHEN = "pref_key_vibrateWhen";
    public static final String NOTIFICATION_POPUP_WINDOW = "pref_key_enable_popup_window_for_new_message";

	private ThemeManager mThemeManager = ThemeManager.getInstance();
    private static final String TAG = "NotificationSettingsActivity";
    private ListPreference mNotificationSetting;
    private DefaultRingtonePreference mRingtonePreference;
    private ListPreference mVibrateWhenPref;
    private ListPreference mListItemDisplayCount;
    
    /**
     * Parallel arrays: mVibrateEntries[i] is the label shown for the stored value
     * mVibrateValues[i].
     */
    private CharSequence[] mVibrateEntries;
    private CharSequence[] mVibrateValues;
    private Preference mPopupPref;

    private static final int MENU_RESTORE_DEFAULTS    = 1;
    public static final int MSG_SHOW_DIALOG_UPGRADE = 2;
    @Override
    protected void onCreate(Bundle icicle) {
        // Set before super.onCreate so it applies to the window; the black theme keeps the
        // activity's declared theme.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
		}
        super.onCreate(icicle);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        addPreferencesFromResource(R.xml.notification_setting);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        getListView().setSelector(mThemeManager.getThemeDrawable("selector"));
        mVibrateEntries = getResources().getTextArray(R.array.prefEntries_vibrateWhen);
        mVibrateValues = getResources().getTextArray(R.array.prefValues_vibrateWhen);
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        bar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        setMessagePreferences();
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }
    
    /**
     * Runs after each inflation to rebind the cached entries and restore their summaries and
     * enabled states. The casts assume the XML declares these keys with those preference types.
     */
    private void setMessagePreferences() {
        mRingtonePreference = (DefaultRingtonePreference) findPreference(NOTIFICATION_RINGTONE);
        mNotificationSetting = (ListPreference) findPreference(NOTIFICATIN_TYPE_SETTING);
        mNotificationSetting.setSummary(mNotificationSetting.getEntry());
        mNotificationSetting.setOnPreferenceChangeListener(this);
        mVibrateWhenPref = (ListPreference)findPreference(NOTIFICATION_VIBRATE_WHEN);
        mPopupPref = findPreference(NOTIFICATION_POPUP_WINDOW);
        // Each of the four entries gets the row layout matching the active theme.
        if (mThemeManager.isBlackTheme(this)) {
            mRingtonePreference.setLayoutResource(R.layout.pref_custom_theme_changed);
            mNotificationSetting.setLayoutResource(R.layout.pref_custom_theme_changed);
            mVibrateWhenPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mPopupPref.setLayoutResource(R.layout.pref_custom_theme_changed);
        } else {
            mRingtonePreference.setLayoutResource(R.layout.pref_custom);
            mNotificationSetting.setLayoutResource(R.layout.pref_custom);
            mVibrateWhenPref.setLayoutResource(R.layout.pref_custom);
            mPopupPref.setLayoutResource(R.layout.pref_custom);
        }
        mVibrateWhenPref.setOnPreferenceChangeListener(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NotificationSettingsActivity.this);
        // Migration runs only when the new key is absent and the old boolean exists. true maps to
        // the prefDefault_vibrate_true value, and setValue persists it, so later calls skip this
        // branch.
        if (!prefs.contains(NOTIFICATION_VIBRATE_WHEN) && prefs.contains(NOTIFICATION_VIBRATE)) {
            int stringId = prefs.getBoolean(NOTIFICATION_VIBRATE, false) ? R.string.prefDefault_vibrate_true : R.string.prefDefault_vibrate_false;
            mVibrateWhenPref.setValue(getString(stringId));
        }
        adjustVibrateSummary(mVibrateWhenPref.getValue());
        // Compares the selected label with the third label (index 2), the same option that
        // onPreferenceChange detects as value 3. When they match, ringtone and vibrate are
        // disabled.
        if (mNotificationSetting.getEntry().equals(getResources().getTextArray(R.array.pref_entries_notification_string)[2])) {
            mRingtonePreference.setEnabled(false);
            mVibrateWhenPref.setEnabled(false);
        } else {
            mRingtonePreference.setEnabled(true);
            mVibrateWhenPref.setEnabled(true);
        }
    }

    /**
     * Looks up value in mVibrateValues by a linear search and shows the label at the same index.
     * If nothing matches, including a null value, the summary is cleared.
     */
    private void adjustVibrateSummary(String value) {
        int len = mVibrateValues.length;
        for (int i=0; i< len; i++) {
            if (mVibrateValues[i].equals(value)) {
                mVibrateWhenPref.setSummary(mVibrateEntries[i]);
                return;
            }
        }
        mVibrateWhenPref.setSummary(null);
    }
    
    /**
     * Called before the new value is stored, so summaries come from newValue rather than the
     * preference. Returning true always accepts the change.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            // Vibrate values go to adjustVibrateSummary unparsed; other list values are parsed as
            // numbers.
            if (preference == mVibrateWhenPref) {
                adjustVibrateSummary((String)newValue);
            } else {
                // Values are treated as 1-based positions in the entries array, e.g. "2" selects
                // getEntries()[1] as the summary.
                int value = Integer.parseInt((String) newValue);
                if (preference == mListItemDisplayCount) {
                    mListItemDisplayCount.setSummary(mListItemDisplayCount.getEntries()[value - 1]);
                } else if (preference == mNotificationSetting) {
                    // Value 3 is the option matched at index 2 in setMessagePreferences; it turns
                    // off the ringtone and vibrate controls.
                    if (value == 3) {
                        mVibrateWhenPref.setEnabled(false);
                        mRingtonePreference.setEnabled(false);
                    } else {
                        mVibrateWhenPref.setEnabled(true);
                        mRingtonePreference.setEnabled(true);
                    }
                    mNotificationSetting.setSummary(mNotificationSetting.getEntries()[value-1]);
                }
            }
        }
        return true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only at creation, so the ringtone summary is recomputed
        // whenever the screen returns to the foreground.
        mRingtonePreference.setRingToneSummary();
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Leaves the restore item as the only menu entry.
        menu.clear();
        menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_default);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case MENU_RESTORE_DEFAULTS:
                restoreDefaultPreferences();
                break;
            
            case android.R.id.home:
                finish();
                break;
                
            default:
                retval = false;
                break;
        }
        return retval;
    }
    
    /**
     * Unlike the main settings screen, clears only the five notification keys, so other settings
     * in the same file survive.
     */
    private void restoreDefaultPreferences() {
        SharedPreferences prefs;
        prefs = getSharedPreferences(MMS_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            Log.e(TAG, "Can not get preferences");
        } else {
            // Commit is synchronous, so the rebuilt screen finds the notification keys absent.
            prefs.edit().remove(NOTIFICATIN_TYPE_SETTING).remove(NOTIFICATION_RINGTONE)
                    .remove(NOTIFICATION_VIBRATE).remove(NOTIFICATION_VIBRATE_WHEN)
                    .remove(NOTIFICATION_POPUP_WINDOW).commit();
            // Drops the old root, because addPreferencesFromResource would otherwise add a second
            // copy of the entries.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.notification_setting);
            SharedPreferences.Editor editor = prefs.edit();
            editor.commit();
            // Rebinds the cached entries to the new screen; the vibrate migration is skipped
            // because its old key was just removed.
            setMessagePreferences();
        }
    }

    /**
     * Handles no click itself; every click goes to the default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

}
