/*
 * Builds the SMS and MMS settings screen from an XML preference resource, styles it with the
 * current theme, and removes entries the device or MmsConfig does not support. onCreate opens the
 * shared preferences and calls setMessagePreferences, which looks up every preference, registers
 * this activity as the change listener for the editable ones, and calls initSmsc. The service
 * centre address is read and written on worker threads through reflection on SmsManager. The
 * result reaches the UI through mHandler, and the last known address is kept in a static field.
 * Restoring defaults clears storage and repeats the same setup.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.welrerio.richmessage.MmsApp;
import com.welrerio.richmessage.MmsConfig;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.util.ThemeManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import java.lang.reflect.Method;

public class SmsMmsSettingsActivity extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Key of the service centre address preference, which is an EditTextPreference.
     */
    public static final String SMSC = "pref_key_smsc";

    /**
     * Message code for mHandler that copies the cached service centre address into the SMSC
     * preference's text and summary.
     */
    private static final int SET_SMSC_ADDR = 3;

    /**
     * Last service centre address read or set, cached across activity instances because it is
     * static. It stays null when the reflective read fails, so the next initSmsc tries again. Once
     * set, a later screen shows it without a new read.
     */
    private static String mShortMessageServiceCenter = null;

    public static final String FWD_SETTING = "pref_key_sms_fwdsetting";

    /**
     * Name of the SharedPreferences file opened in onCreate and cleared by
     * restoreDefaultPreferences.
     */
    public static final String MMS_PREFERENCES_NAME = "com.welrerio.richmessage_preferences";

    public static final String SMS_DELIVERY_REPORT_MODE = "pref_key_sms_delivery_reports";

    public static final String MMS_DELIVERY_REPORT_MODE = "pref_key_mms_delivery_reports";

    public static final String READ_REPORT_MODE = "pref_key_mms_read_reports";

    public static final String AUTO_RETRIEVAL = "pref_key_mms_auto_retrieval";

    public static final String FILTER_SPAM_MESSAGES = "pref_key_sms_spam_messages";

    public static final String RETRIEVAL_DURING_ROAMING = "pref_key_mms_retrieval_during_roaming";

    public static final String APN_SETTING = "pref_key_mms_apn_configuration";

    public static final String APN_MMSC = "pref_key_mms_mmsc";

    public static final String APN_MMSC_PROXY = "pref_key_mms_mmsc_proxy";

    public static final String APN_MMSC_PORT = "pref_key_mms_mmsc_port";

    public static final String DISPLAY_SETTING_KEY = "display_setting_key";

    public static final String SMS_SETTING_KEY = "sms_setting_key";

    public static final String MMS_SETTING_KEY = "mms_setting_key";

    public static final String DEBUG_SETTING_KEY = "debug_setting_key";

    public static final String LIST_ITEM_DISPLAY_LIMIT = "pref_key_list_item_display_count";

    private static final String TAG = "SmsMmsSettingsActivity";

    private PreferenceCategory mSmsSettings;

    /**
     * Message code for mHandler that puts back the address saved in mTempSmsc and shows a failure
     * toast.
     */
    private static final int UPDATE_SMSC_ERROR = 2;

    private SharedPreferences mSharedPreferences;

    private Preference mManageSimPref;

    private Preference mSmsDeliveryReportPref;

    private Preference mMmsDeliveryReportPref;

    private Preference mMmsReadReportPref;

    private Preference mAutoRetrievePref;

    private Preference mRoamingPref;

    private ListPreference mForward;

    private Preference mFilterSpamPref;

    private Preference mApnSwitcherPref;

    private Preference mApnMmscPref;

    private Preference mApnProxyPref;

    private EditTextPreference mSmsc;

    /**
     * Address shown before the current SMSC edit, kept so UPDATE_SMSC_ERROR can restore it.
     */
    private String mTempSmsc = null;

    private Preference mApnPortPref;

    /**
     * A <code>ThemeManager</code> instance supplying the current theme and its drawables.
     */
    private ThemeManager mThemeManager = ThemeManager.getInstance();

    @Override
    protected void onCreate(Bundle icicle) {

        // The theme has to be chosen before super.onCreate inflates any views. The black theme
        // keeps the manifest theme.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(icicle);

        // Preferences must be inflated before any findPreference call, including those in
        // setMessagePreferences.
        addPreferencesFromResource(R.xml.sms_mms_setting);

        this.getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        this.getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        this.getListView().setSelector(mThemeManager.getThemeDrawable("selector"));

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        actionBar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));

        // Opened before setMessagePreferences, which reads the stored MMSC, proxy and port strings
        // to build the summaries.
        mSharedPreferences = getSharedPreferences(MMS_PREFERENCES_NAME, Activity.MODE_PRIVATE);

        setMessagePreferences();

        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }

    /**
     * Binds the fields to the preferences currently on the screen and hides the ones that do not
     * apply. It is called again after defaults are restored, because re-inflating creates new
     * Preference objects and the old field values would point at detached ones.
     */
    private void setMessagePreferences() {
        mManageSimPref = findPreference("pref_key_manage_sim_messages");

        mSmsDeliveryReportPref = findPreference("pref_key_sms_delivery_reports");
        mMmsDeliveryReportPref = findPreference("pref_key_mms_delivery_reports");
        mMmsReadReportPref = findPreference("pref_key_mms_read_reports");
        mAutoRetrievePref = findPreference("pref_key_mms_auto_retrieval");
        mRoamingPref = findPreference("pref_key_mms_retrieval_during_roaming");
        mFilterSpamPref = findPreference("pref_key_sms_spam_messages");
        mApnSwitcherPref = findPreference("pref_key_mms_apn_configuration");

        mApnMmscPref = findPreference("pref_key_mms_mmsc");
        // Only the MMSC, proxy, port and forward preferences are registered here, and initSmsc may
        // register the SMSC one, so onPreferenceChange sees only these.
        mApnMmscPref.setOnPreferenceChangeListener(this);
        // The summary shows the stored string, or nothing when the key has never been saved and
        // getString returns null.
        mApnMmscPref.setSummary(mSharedPreferences.getString("pref_key_mms_mmsc", null));

        mApnProxyPref = findPreference("pref_key_mms_mmsc_proxy");
        mApnProxyPref.setOnPreferenceChangeListener(this);
        mApnProxyPref.setSummary(mSharedPreferences.getString("pref_key_mms_mmsc_proxy", null));

        mApnPortPref = findPreference("pref_key_mms_mmsc_port");
        mApnPortPref.setOnPreferenceChangeListener(this);
        mApnPortPref.setSummary(mSharedPreferences.getString("pref_key_mms_mmsc_port", null));

        mForward = (ListPreference) findPreference(FWD_SETTING);
        // getEntry gives the label of the stored value, so the summary matches the current choice
        // when the screen opens.
        mForward.setSummary(mForward.getEntry());
        mForward.setOnPreferenceChangeListener(this);

        PreferenceCategory dispCategory = (PreferenceCategory) findPreference(DISPLAY_SETTING_KEY);

        // Every bound preference gets the same row layout, picked once by theme.
        if (mThemeManager.isBlackTheme(this)) {
            mManageSimPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mSmsDeliveryReportPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mMmsDeliveryReportPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mMmsReadReportPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mAutoRetrievePref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mRoamingPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mForward.setLayoutResource(R.layout.pref_custom_theme_changed);
            mFilterSpamPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mApnSwitcherPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mApnMmscPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mApnProxyPref.setLayoutResource(R.layout.pref_custom_theme_changed);
            mApnPortPref.setLayoutResource(R.layout.pref_custom_theme_changed);
        } else {
            mManageSimPref.setLayoutResource(R.layout.pref_custom);
            mSmsDeliveryReportPref.setLayoutResource(R.layout.pref_custom);
            mMmsDeliveryReportPref.setLayoutResource(R.layout.pref_custom);
            mMmsReadReportPref.setLayoutResource(R.layout.pref_custom);
            mAutoRetrievePref.setLayoutResource(R.layout.pref_custom);
            mRoamingPref.setLayoutResource(R.layout.pref_custom);
            mForward.setLayoutResource(R.layout.pref_custom);
            mFilterSpamPref.setLayoutResource(R.layout.pref_custom);
            mApnSwitcherPref.setLayoutResource(R.layout.pref_custom);
            mApnMmscPref.setLayoutResource(R.layout.pref_custom);
            mApnProxyPref.setLayoutResource(R.layout.pref_custom);
            mApnPortPref.setLayoutResource(R.layout.pref_custom);
        }

        // Without a SIM there are no SIM messages to manage.
        if (!MmsApp.getApplication().getTelephonyManager().hasIccCard()) {
            PreferenceCategory tmpPref = (PreferenceCategory) findPreference(SMS_SETTING_KEY);
            tmpPref.removePreference(mManageSimPref);
        }

        initSmsc();

        // Turning off SMS delivery reports removes that row. If no SIM is present either, the row
        // for managing SIM messages and the SMSC row are already gone, so the whole SMS category
        // is dropped.
        if (!MmsConfig.getSMSDeliveryReportsEnabled()) {
            PreferenceCategory tmpPref = (PreferenceCategory) findPreference(SMS_SETTING_KEY);
            tmpPref.removePreference(mSmsDeliveryReportPref);
            if (!MmsApp.getApplication().getTelephonyManager().hasIccCard()) {
                getPreferenceScreen().removePreference(tmpPref);
            }
        }
        // With MMS disabled, both the MMS category and the MMS delete limit in storage settings
        // are hidden.
        if (!MmsConfig.getMmsEnabled()) {
            PreferenceCategory tmpPref = (PreferenceCategory) findPreference(MMS_SETTING_KEY);
            getPreferenceScreen().removePreference(tmpPref);
            tmpPref = (PreferenceCategory) findPreference("pref_key_storage_settings");
            tmpPref.removePreference(findPreference("pref_key_mms_delete_limit"));
        } else {
            if (!MmsConfig.getMMSDeliveryReportsEnabled()) {
                PreferenceCategory tmpPref = (PreferenceCategory) findPreference(MMS_SETTING_KEY);
                tmpPref.removePreference(mMmsDeliveryReportPref);
            }
            if (!MmsConfig.getMMSReadReportsEnabled()) {
                PreferenceCategory tmpPref = (PreferenceCategory) findPreference(MMS_SETTING_KEY);
                tmpPref.removePreference(mMmsReadReportPref);
            }
        }
    }

    /**
     * Keeps the SMSC editor only when MessageUtils reports a phone that is not pure Android and a
     * SIM is present. Otherwise it removes the editor from the SMS category.
     */
    private void initSmsc() {
        mSmsc = (EditTextPreference) findPreference(SMSC);
        if (!MessageUtils.isPureAndroidPhone()
                && MmsApp.getApplication().getTelephonyManager().hasIccCard()) {
            mSmsc.setOnPreferenceChangeListener(this);
            EditText smscEditText = mSmsc.getEditText();
            // Limits typed input to 21 characters.
            smscEditText.setFilters(
                new InputFilter[] {
                    new InputFilter.LengthFilter(21)
            });
            if (mShortMessageServiceCenter == null) {
                // The address is read off the main thread through reflection, calling
                // getSmscAddress as a static method by passing a null receiver. The UI is updated
                // only through mHandler, on the thread that created the activity.
                new Thread(new Runnable() {
                    public void run() {
                        String tmp_smsc = null;
                        try {
                            Class smsManagerClass = Class
                                    .forName("android.telephony.SmsManager");
                            Method method = smsManagerClass.getMethod("getSmscAddress");
                            tmp_smsc = (String) method.invoke(null);
                        } catch (Exception ex) {
                            Log.e(TAG, "when SmsMessage.createFromPdu, get error=" + ex.toString());
                        }
                        // The result is cached even when null, which happens on any reflection
                        // failure.
                        mShortMessageServiceCenter = tmp_smsc;
                        // The message is skipped when the activity is finishing, so a closed
                        // screen is not updated.
                        if (!isFinishing() && mSmsc != null) {
                            mHandler.sendEmptyMessage(SET_SMSC_ADDR);
                        }
                    }
                }).start();
            } else {
                // A cached address is shown at once, with no thread started.
                mSmsc.setText(mShortMessageServiceCenter);
                mSmsc.setSummary(mShortMessageServiceCenter);
            }
        } else {
            mSmsSettings = (PreferenceCategory) findPreference(SMS_SETTING_KEY);
            if (mSmsc != null)
                mSmsSettings.removePreference(mSmsc);
        }
    }

    /**
     * Always returns true, so the framework stores every new value. A failed SMSC update is undone
     * afterwards by the handler.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference instanceof EditTextPreference) {
            if (preference == mSmsc) {
                // The current address is saved for rollback before the new one is cached
                // optimistically. For example, with "+100" cached and "+200" entered, the cache
                // becomes "+200". If setSmscAddress fails, it goes back to "+100".
                mTempSmsc = mShortMessageServiceCenter;
                mShortMessageServiceCenter = (String) newValue;
                final String value = (String) newValue;
                new Thread(new Runnable() {
                    public void run() {
                        boolean success = false;
                        try {
                            Class smsManagerClass = Class
                                    .forName("android.telephony.SmsManager");
                            Method method = smsManagerClass
                                    .getMethod("setSmscAddress", String.class);
                            // A missing method or any exception leaves success false, so it counts
                            // as a failure and triggers the rollback.
                            success = (Boolean) method.invoke(null, value);
                        } catch (Exception ex) {
                            Log.e(TAG, "when SmsMessage.createFromPdu, get error=" + ex.toString());
                        }
                        Log.v(TAG, " set smsc result =" + success);
                        if (!success)
                            mHandler.sendEmptyMessage(UPDATE_SMSC_ERROR);
                        else
                            mHandler.sendEmptyMessage(SET_SMSC_ADDR);
                    }
                }).start();
            } else if (preference == mApnMmscPref) {
                mApnMmscPref.setSummary((String) newValue);
            } else if (preference == mApnProxyPref) {
                mApnProxyPref.setSummary((String) newValue);
            } else if (preference == mApnPortPref) {
                mApnPortPref.setSummary((String) newValue);
            }
        } else if (preference instanceof ListPreference) {
            // Forward values are taken as 1-based positions into the entries array. For example, a
            // value of "2" shows entries[1] as the summary. A value that is not numeric throws
            // here.
            int value = Integer.parseInt((String) newValue);
            if (preference == mForward) {
                mForward.setSummary(mForward.getEntries()[value - 1]);
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics session tracking; each onResume call is paired with the onPause call below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * Created as the activity is constructed, so it exists before either worker thread can post to
     * it. Its messages run on the thread that created it, where views may be changed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SET_SMSC_ADDR: {
                    mSmsc.setText(mShortMessageServiceCenter);
                    mSmsc.setSummary(mShortMessageServiceCenter);
                    break;
                }
                case UPDATE_SMSC_ERROR: {
                    // Restores the address cached before the failed edit, in both the static cache
                    // and the stored preference text.
                    mShortMessageServiceCenter = mTempSmsc;
                    mSmsc.setText(mShortMessageServiceCenter);
                    mSmsc.setSummary(mShortMessageServiceCenter);
                    Toast.makeText(SmsMmsSettingsActivity.this.getApplicationContext(),
                            R.string.update_smsc_failed, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    private static final int MENU_RESTORE_DEFAULTS = 1;

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu is cleared before adding the item, so repeated calls never add the restore
        // entry twice.
        menu.clear();
        menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_default);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_RESTORE_DEFAULTS:
                restoreDefaultPreferences();
                break;

            // The action bar's up arrow, enabled in onCreate, just closes this screen.
            case android.R.id.home:
                finish();
                break;

            default:
                // Unknown items return false so other handlers can process them.
                return false;
        }
        return true;
    }

    /**
     * Clears every stored value in the preferences file, discards the current preference tree,
     * inflates a fresh one, and rebinds the fields. The static SMSC cache is not cleared, so
     * initSmsc shows the last known address again.
     */
    private void restoreDefaultPreferences() {
        mSharedPreferences.edit().clear().commit();
        // The old tree has to be dropped first, because addPreferencesFromResource adds to the
        // existing screen instead of replacing it.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.sms_mms_setting);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.commit();
        // Required after re-inflation so the fields, listeners, summaries and removals apply to
        // the new Preference objects.
        setMessagePreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Opens the message list on its SIM view rather than letting the framework handle the
        // click.
        if (preference == mManageSimPref) {
            Intent mViewSimIntent = new Intent(this, MessageListActivity.class);
            mViewSimIntent.putExtra("viewIndex", MessageViewManager.VIEW_SIM);
            startActivity(mViewSimIntent);
        } else if (preference instanceof EditTextPreference) {
            EditText tmpEditText = ((EditTextPreference) preference).getEditText();
            String tmpText = ((EditTextPreference) preference).getText();
            // Moves the cursor to the end of existing text so editing continues from there. Empty
            // text needs no selection.
            if (tmpEditText != null && !TextUtils.isEmpty(tmpText)) {
                Selection.setSelection(tmpEditText.getText(), tmpText.length());
            }
        }
        // The superclass still handles every click, including the manage-SIM one, so default
        // behaviour such as opening the edit dialog is kept.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
