/*
 * Shows the app's main settings screen and routes taps on its preferences to their actions.
 * onCreate applies the theme and inflates the preference XML. setMessagePreferences then caches
 * the update, about, welcome and feedback entries, sets the version summary and removes the debug
 * category. The update entry passes through a network check and a delayed handler message before
 * the update dialog appears. Restoring defaults wipes the whole named preference file and rebuilds
 * the screen. It then repeats setMessagePreferences, so the cached references point at the new
 * Preference objects.
 */
package com.welrerio.richmessage.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.util.UpdateManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

/*
 * Setting Activity
 */

public class MessagingPreferenceActivity extends PreferenceActivity {
    private static final String TAG = "MessagingPreferenceActivity";
    // Menu entries
    private static final int MENU_RESTORE_DEFAULTS = 1;

    // Preferences         
    public static final String MMS_PREFERENCES_NAME = "com.welrerio.richmessage_preferences";
    /**
     * Handler message code; start() removes pending messages with this code before queueing a new
     * one, so it must stay distinct from other codes this handler receives.
     */
    private static final int MSG_START_UPGRADE = 2;
    /**
     * The four cached entries are matched by identity in onPreferenceTreeClick, so they must be
     * looked up again whenever the preference screen is rebuilt.
     */
    private Preference mCheckUpdatePref;
    
    private Preference mAboutPref;
    private Preference mWelcomePref;
    private Preference mFeedbackPref;
    
    public static final String DEBUG_SETTING_KEY ="debug_setting_key";

    public static final String VIEW_SWITCH = "pre_key_view_switch";
    public static final String LIST_ITEM_DISPLAY_LIMIT = "pref_key_list_item_display_count";
    // Whether or not to use the acra error reporting library.
    public static final String ACRA_ENABLE = "acra.enable";
    public static final String ACRA_REPORT_TIME = "acra_report_time";
    public static final String ACRA_REPORT_COUNT = "acra_report_count";

    // Values for the message creation mode
    public static final int VALUE_CREATION_MODE_RESTRICTED = 0;
    public static final int VALUE_CREATION_MODE_WARNING = 1;
    public static final int VALUE_CREATION_MODE_FREE = 2;

    // Values for the message resubmission mode
    public static final int VALUE_RESUBMISSION_MODE_RESTRICTED = 0;
    public static final int VALUE_RESUBMISSION_MODE_WARNING = 1;
    public static final int VALUE_RESUBMISSION_MODE_FREE = 2;
    private ThemeManager mThemeManager = ThemeManager.getInstance();

    @Override
    protected void onCreate(Bundle icicle) {
        // The theme has to be set before super.onCreate builds the window; with the black theme
        // the activity's declared theme stays in effect.
        if (!mThemeManager.isBlackTheme(this)) {
            setTheme(R.style.MmsThemeWithActionBarOptions);
        }
        super.onCreate(icicle);
        // Inflation must come before setMessagePreferences, because every findPreference call
        // there looks in this hierarchy.
        addPreferencesFromResource(R.xml.preferences);
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("activity_background"));
        getListView().setSelector(mThemeManager.getThemeDrawable("selector"));

        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowTitleEnabled(true);
        bar.setBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        bar.setStackedBackgroundDrawable(mThemeManager.getThemeDrawable("action_bar_item_background"));
        bar.setSplitBackgroundDrawable(mThemeManager.getThemeDrawable("application_bottom_panel"));
        setMessagePreferences();
        UMFeedbackService.enableNewReplyNotification(this, NotificationType.NotificationBar);
    }

    /**
     * Binds the cached entries to the current screen and must run after each inflation. The update
     * entry's summary is the current-version label followed by versionName.
     */
    private void setMessagePreferences() {
        mCheckUpdatePref = findPreference("pref_key_check_update");  
        StringBuilder sBuilder = new StringBuilder();
        String versionName = null;
        int versionCode = -1;
        try {
            // If the package lookup throws, versionName stays null and versionCode stays -1.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sBuilder.append(getResources().getString(R.string.upgrade_dialog_current_version));
        sBuilder.append(versionName);
        mCheckUpdatePref.setSummary(sBuilder);
        
        mAboutPref = findPreference("pref_key_about");
        mWelcomePref = findPreference("pref_key_welcome");
        mFeedbackPref = findPreference("pref_key_feed_back");
        
        // Hide the debug settings
        PreferenceCategory mDebugSettingCategory = (PreferenceCategory) findPreference(DEBUG_SETTING_KEY);
        // The rebuilt XML brings the debug category back each time, so it is removed on every
        // call, including after a restore.
        getPreferenceScreen().removePreference(mDebugSettingCategory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics library records each period the screen
        // is in the foreground.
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
        // Clearing first leaves the restore item as the only menu entry.
        menu.clear();
        menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_default);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two ids handled here and false otherwise, so the event can be
        // handled elsewhere.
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
     * Clears every key in the named file, not only the ones on this screen. The re-inflated
     * entries then start from their XML defaults because their keys are absent.
     */
    private void restoreDefaultPreferences() {
        SharedPreferences prefs;
        prefs = getSharedPreferences(MMS_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs == null) {
            Log.e(TAG, "Can not get preferences");
        } else {
            prefs.edit().clear().commit();
            // addPreferencesFromResource adds to any existing root, so dropping the old screen
            // first prevents duplicate entries.
            setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.preferences);
            SharedPreferences.Editor editor = prefs.edit();
            editor.commit();
            // Re-fetches the cached entries, which still refer to the discarded screen until this
            // runs.
            setMessagePreferences();
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (preference == mCheckUpdatePref) {
            start();
        } else if (preference == mAboutPref) {
            startActivity(new Intent(this,AboutViewActivity.class));
        } else if (preference == mWelcomePref) {
            startActivity(new Intent(this,ImSettingWizard.class));
            overridePendingTransition(R.anim.entry_from_right, R.anim.fade_out);
        } else if (preference == mFeedbackPref) {
            UMFeedbackService.openUmengFeedbackSDK(this);
        }
        // Every click, handled or not, still goes through the default handling, and its result is
        // returned.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    /**
     * Queues the update check 500 ms after a tap, but only when an active network is available.
     * Any pending request is dropped first, so taps at 0 ms and 200 ms yield one dialog at about
     * 700 ms.
     */
    private void start() {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isAvailable()) {
            mHandler.removeMessages(MSG_START_UPGRADE);
            mHandler.sendEmptyMessageDelayed(MSG_START_UPGRADE, 500);
        } else {
            Toast.makeText(this, R.string.network_is_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Created with the activity, so messages are handled on the thread that constructed it; it is
     * also handed to UpdateManager.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_UPGRADE:
                new UpdateManager(MessagingPreferenceActivity.this, mHandler).runUpdateDialog(true);
                break;
            
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
}
