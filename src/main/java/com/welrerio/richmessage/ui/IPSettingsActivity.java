/*
 * Shows the instant-messaging settings screen from an XML preference resource, themes every
 * preference on it, and keeps the summaries of the voice-mode and vCard-type lists matched to
 * their stored values. onCreate picks the theme before super.onCreate, loads the preferences and
 * the label/value arrays, and only then calls setMessagePreferences, which needs both. Clicks on
 * the IM checkbox or the account entry go through AccountService. When no account is logged in,
 * login is started and the outcome returns through onAccountLogin, which sets the checkbox and the
 * transport's enabled flag together. The restore-defaults menu item wipes the stored values and
 * rebuilds the whole screen.
 */
package com.welrerio.richmessage.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welrerio.account.login.service.AccountService;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.xmessage.ImTransport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

/**
 * Settings activity that also acts as the login callback passed to AccountService.login, so it
 * learns the outcome of a login started from a click.
 */
public class IPSettingsActivity extends PreferenceActivity implements
    Preference.OnPreferenceChangeListener, AccountService.IOnAccountLogin {

    private final static String TAG = "IPSettingsActivity";

    /**
     * Name of the preferences file that restoreDefaultPreferences clears. setMessagePreferences
     * reads values through the default shared preferences instead.
     */
    public static final String MMS_PREFERENCES_NAME = "com.welrerio.richmessage_preferences";

    /**
     * Preference keys that must match the keys in the ip_setting resource, because
     * setMessagePreferences casts each lookup result to a fixed type and uses it without a null
     * check.
     */
    public static final String IM_SETTING = "pref_key_im_on";
    public static final String IM_VOICE_AUTO_PLAY = "pref_key_im_voice_auto_play";
    public static final String IM_VOICE_MODE = "pref_key_voice_mode";
    public static final String MANAGE_ACCOUNT = "pref_key_manage_account";
    public static final String SECURITY_BOX = "pref_key_manage_security_box";
    public static final String VCARD_TYPE = "pref_key_vcard_type";

    private static final int MENU_RESTORE_DEFAULTS = 1;

    private CheckBoxPreference mImSettingsPref;
    private CheckBoxPreference mAutoPlayPref;
    private ListPreference mImVoiceModePref;
    private Preference mManageAccountPref;
    private Preference mManageSecurityboxPref;
    private ListPreference mVcardTypePref;

    /**
     * Voice modes are stored as strings in the list preference and parsed back to ints when the
     * screen is set up.
     */
    public static final int VOICE_MODE_HANDSET = 1;
    public static final int VOICE_MODE_SPEAKER = 2;

    public static final int VALUE_CREATION_MODE_RESTRICTED = 0;
    public static final int VALUE_CREATION_MODE_WARNING = 1;
    public static final int VALUE_CREATION_MODE_FREE = 2;

    public static final int VALUE_RESUBMISSION_MODE_RESTRICTED = 0;
    public static final int VALUE_RESUBMISSION_MODE_WARNING = 1;
    public static final int VALUE_RESUBMISSION_MODE_FREE = 2;

    /**
     * vCard sending types. Attachment (2) is the default when nothing is stored.
     */
    public static final int VCARD_TYPE_TEXT =  1;
    public static final int VCARD_TYPE_ATTACHMENT=  2;

    /**
     * Parallel arrays: entry i is the label shown for value i. They are filled in onCreate before
     * any summary is set.
     */
    private CharSequence[] mImVoiceModeEntries;
    private CharSequence[] mImVoiceModeValues;

    private CharSequence[] mVcardTypeEntries;
    private CharSequence[] mVcardTypeValues;

    /**
     * Created by initLoginService at the end of onCreate. The click handling in
     * onPreferenceTreeClick calls it directly.
     */
    private AccountService mLoginService;
    /**
     * Holds the session passed to the most recent onAccountLogin call.
     */
    private AccountService.AccountSessionData mAccountSessionData;
    private ThemeManager mThemeManager = ThemeManager.getInstance();

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate so the window is built with it. For the
        // black theme the activity's existing theme is kept.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.ip_setting);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));

        getListView().setSelector(mThemeManager.getThemeDrawable("selector"));
        // The summary helpers loop over these arrays, so they must be loaded before
        // setMessagePreferences runs below.
        mImVoiceModeEntries = getResources().getTextArray(R.array.prefEntries_voice_mode);
        mImVoiceModeValues = getResources().getTextArray(R.array.prefValues_voice_mode);

        mVcardTypeEntries = getResources().getTextArray(R.array.prefEntries_vcard_type);
        mVcardTypeValues = getResources().getTextArray(R.array.prefValues_vcard_type);
        ActionBar actionBar = getActionBar();
        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        setMessagePreferences();
        initLoginService();
        // Replies to user feedback are reported as notification-bar entries while this screen is
        // in use.
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }

    /**
     * Binds the fields to the preferences currently on screen and normalizes their values. It has
     * to run again after any rebuild of the screen, as restoreDefaultPreferences does, because the
     * old Preference objects are dropped at that point.
     */
    private void setMessagePreferences() {
        mThemeManager.getThemeView(this, null, "pref_custom");
        mImSettingsPref = (CheckBoxPreference) findPreference(IM_SETTING);
        mAutoPlayPref = (CheckBoxPreference) findPreference(IM_VOICE_AUTO_PLAY);
        mImVoiceModePref = (ListPreference) findPreference(IM_VOICE_MODE);
        mManageAccountPref = findPreference(MANAGE_ACCOUNT);
        mVcardTypePref = (ListPreference) findPreference(VCARD_TYPE);
        mManageSecurityboxPref = findPreference(SECURITY_BOX);

        // Every bound preference gets the same row layout, chosen to suit the active theme.
        if (mThemeManager.isBlackTheme(this)) {
            mImSettingsPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mAutoPlayPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mImVoiceModePref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mManageAccountPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mVcardTypePref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mManageSecurityboxPref.setLayoutResource(R.layout.pref_custom_theme_changed);
        } else {
            mImSettingsPref.setLayoutResource(R.layout.pref_custom);
            mAutoPlayPref.setLayoutResource(R.layout.pref_custom);
            mImVoiceModePref.setLayoutResource(R.layout.pref_custom);
            mManageAccountPref.setLayoutResource(R.layout.pref_custom);
            mVcardTypePref.setLayoutResource(R.layout.pref_custom);
            mManageSecurityboxPref.setLayoutResource(R.layout.pref_custom);
        }
        // Only the two list preferences get a change listener, so their summaries can follow a new
        // choice. The checkbox and the plain entries are handled in onPreferenceTreeClick.
        mImVoiceModePref.setOnPreferenceChangeListener(this);
        mVcardTypePref.setOnPreferenceChangeListener(this);

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // The default is handset. Any other number is shown as speaker. A non-numeric
        // stored value throws NumberFormatException.
        String voiceMode = sharedPreferences.getString(IM_VOICE_MODE, String.valueOf(VOICE_MODE_HANDSET));
        if (VOICE_MODE_HANDSET == Integer.parseInt(voiceMode)) {
            mImVoiceModePref.setValue(String.valueOf(VOICE_MODE_HANDSET));
        } else {
            mImVoiceModePref.setValue(String.valueOf(VOICE_MODE_SPEAKER));
        }
        // The summary is taken from the normalized value. For example, a stored "7" is rewritten
        // to "2" and shows the speaker label.
        adjustVoiceModeSummary(mImVoiceModePref.getValue());

        // Only a stored "1" selects text. Any other number becomes attachment; for example, "5" is
        // rewritten to "2". A non-numeric value throws NumberFormatException from parseInt.
        String vcardType = sharedPreferences.getString(VCARD_TYPE, String
                .valueOf(VCARD_TYPE_ATTACHMENT));
        if (VCARD_TYPE_TEXT == Integer.parseInt(vcardType)) {
            mVcardTypePref.setValue(String.valueOf(VCARD_TYPE_TEXT));
        } else {
            mVcardTypePref.setValue(String.valueOf(VCARD_TYPE_ATTACHMENT));
        }
        adjustVcardTypeSummary(mVcardTypePref.getValue());
    }

    /**
     * Searches the values array linearly. On a match, the label at the same index becomes the
     * summary; for example, if "2" is at index 1, label 1 is shown. When nothing matches, the
     * summary is cleared to null.
     */
    private void adjustVoiceModeSummary(String value) {
        final int len = mImVoiceModeValues.length;
        for (int i = 0; i < len; i++) {
            if (mImVoiceModeValues[i].equals(value)) {
                mImVoiceModePref.setSummary(mImVoiceModeEntries[i]);
                return;
            }
        }
        mImVoiceModePref.setSummary(null);
    }

    /**
     * Works the same way as adjustVoiceModeSummary, but uses the vCard arrays and preference.
     */
    private void adjustVcardTypeSummary(String value) {
        final int len = mVcardTypeValues.length;
        for (int i = 0; i < len; i++) {
            if (mVcardTypeValues[i].equals(value)) {
                mVcardTypePref.setSummary(mVcardTypeEntries[i]);
                return;
            }
        }
        mVcardTypePref.setSummary(null);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof ListPreference) {
            if (preference == mImVoiceModePref) {
                adjustVoiceModeSummary((String) newValue);
            } else if (preference == mVcardTypePref) {
                adjustVcardTypeSummary((String) newValue);
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts an analytics session for this screen. It is paired with the call in onPause.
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
        // Drops any items added by the superclass, so the menu holds only the restore-defaults
        // entry.
        menu.clear();
        menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_default);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            case MENU_RESTORE_DEFAULTS:
                // Clear all preferences and re-set the defaults.
                restoreDefaultPreferences();
                break;
            case android.R.id.home:
                finish();
                break;
            // Items not handled here return false, so the framework can still process them.
            default:
                retval = false;
                break;
        }
        return retval;
    }

    /**
     * Clears every value in the named preferences file, then rebuilds the screen so each
     * preference starts again from its XML default. If the file cannot be obtained, only an error
     * is logged.
     */
    private void restoreDefaultPreferences() {
        SharedPreferences pref = getSharedPreferences(MMS_PREFERENCES_NAME, MODE_PRIVATE);
        if (pref == null) {
            Log.e(TAG, "Can not get preferences");
        } else {
            pref.edit().clear().commit();
            // The current screen is removed first; otherwise addPreferencesFromResource would add
            // the inflated items to the old ones.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.ip_setting);
            SharedPreferences.Editor editor = pref.edit();
            editor.commit();

            // The new screen holds new Preference objects, so the fields and listeners are bound
            // again.
            setMessagePreferences();
        }
    }

    /**
     * A checkbox has already flipped its own state before this callback runs, so isChecked reports
     * the value the user just picked.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        if (preference == mImSettingsPref) {
            if (mImSettingsPref.isChecked()) {
                // Without a login, the IM flag is left alone here. onAccountLogin sets both the
                // checkbox and the transport once login finishes, and unchecks the box if login
                // fails.
                if (!mLoginService.isAccountLogin()) {
                    mLoginService.login(this);
                } else {
                    ImTransport.getInstance(getApplicationContext())
                            .setImEnable(true);
                }
            } else {
                ImTransport.getInstance(getApplicationContext()).setImEnable(
                        false);
            }
        } else if (preference == mManageAccountPref) {
            if (mLoginService.isAccountLogin()) {
                // Opens the system sync settings for the first account of this type. If no
                // activity handles that action, a toast is shown instead.
                final String accountType = "com.welrerio";
                Account acc = AccountManager.get(this).getAccountsByType(
                        accountType)[0];
                final Intent intent = new Intent("android.settings.ACCOUNT_SYNC_SETTINGS")
                        .putExtra("account", acc);
                try {
                    startActivity(intent);
                    overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this,
                            R.string.setttings_sync_account_not_found,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // When no account is logged in, this entry starts login, and the result comes back
                // through onAccountLogin.
                mLoginService.login(this);
            }
        } else if (preference == mManageSecurityboxPref) {
            Intent i = new Intent(this, SecurityBoxEntrance.class);
            startActivity(i);
        }
        // The superclass result is returned, so these clicks are not reported as consumed here.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onAccountLogin(boolean isSuccess, AccountService.AccountSessionData session) {
        mAccountSessionData = session;
        if (isSuccess) {
            mImSettingsPref.setChecked(true);
            ImTransport.getInstance(getApplicationContext()).setImEnable(true);
        } else {
            mImSettingsPref.setChecked(false);
            ImTransport.getInstance(getApplicationContext()).setImEnable(false);

        }
    }

    private void initLoginService() {
        mLoginService = new AccountService(this);
    }
}
