/*
 * Application class whose start-up work depends on the process it is loaded in. onCreate finds the
 * current process name in the running-process list; in the messaging process it relaxes
 * StrictMode, publishes itself as the static instance, loads preferences and configuration,
 * initializes caches, managers and the transport, registers content observers and broadcasts a
 * start-up action. In the account-sync process it only starts a ContactsApp. onTerminate and
 * onConfigurationChanged repeat the process check, so DRM cleanup and layout updates happen only
 * in the messaging process.
 */
package com.welrerio.richmessage;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.welrerio.contacts.app.ContactsApp;
import com.welrerio.richmessage.data.Contact;
import com.welrerio.richmessage.data.ContactInfoCache;
import com.welrerio.richmessage.data.ContactNameCache;
import com.welrerio.richmessage.data.ContactSelf;
import com.welrerio.richmessage.drm.DrmUtils;
import com.welrerio.richmessage.layout.LayoutManager;
import com.welrerio.richmessage.providers.SyncDataManager;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.DownloadManager;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.util.RateController;
import com.welrerio.richmessage.util.RegisterProxy;
import com.welrerio.richmessage.util.SmileyParser;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.richmessage.xmessage.ImTransport;

public class MmsApp extends Application {
private static final String TAG = "MmsApp";
    public static final String TMP_DIRECTORY = "mmstmp";

    private static final String CONFIG_FILE = "opl/etc/mms_config.xml";

    public static long sStartTime;

    private static MmsApp sMmsApp;

    private TelephonyManager mTelephonyManager;

	@Override
	public void onCreate() {
		super.onCreate();

		int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the entry whose pid matches this process counts; under any other process name
		// nothing is initialized and getApplication keeps returning null.
		for (RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses()) {
			if (processInfo.pid == pid) {
				String mProcessName = processInfo.processName;
				if (mProcessName.equals("com.welrerio.richmessage")) {

					// Disk reads, disk writes and network access on this thread are allowed, and
					// the VM policy is replaced by an empty one with no checks.
					StrictMode
							.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitDiskReads().permitDiskWrites().permitNetwork()
									.build());
					StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
							.build());
					// Set before the observer registrations below, which reach the content
					// resolver through getApplication().
					sMmsApp = this;
					// Runs ahead of the other initializers, so notification defaults and MmsConfig
					// are already loaded when they start.
					initPreference();

					LayoutManager.init(this);
					ThemeManager.getInstance().init(this);

					ContactNameCache.init(this);
					ContactInfoCache.init(this);
					Contact.init(this);

					ContactSelf.init(this);
					DraftCache.init(this);
					DownloadManager.init(this);
					RateController.init(this);

					SmileyParser.init(this);
					SyncDataManager.getInstance().init(this);

					RegisterProxy.getInstance().init(this);
					ImTransport.getInstance(this).login(null);

					registerSimObserver();
					registerImageObserver();
					// Broadcast last, after every initializer and observer above has run.
					Intent createIntent = new Intent("com.welrerio.richmessage.action.START_UP");
					sendBroadcast(createIntent);
					break;
				} else if (mProcessName.equals("com.welrerio.service.accountsync")) {
					ContactsApp app = new ContactsApp();
					app.onCreate(this);
					break;
				}
			}
		}
	}

    public static synchronized MmsApp getApplication() {
        return sMmsApp;
    }

    /**
     * Sets the default notification preferences and initializes the
     * configuration and message state.
     */
    private void initPreference() {
        // With false, the XML defaults are applied only if they were never applied before, so
        // values the user changed survive restarts.
        PreferenceManager.setDefaultValues(this, R.xml.notification_setting, false);

        // application level initializations
        MmsConfig.init(this);

        // preference setting
        MessageUtils.initPrefs(this);

        // init static field
        MessageUtils.initState(this);
    }

    @Override
    public void onTerminate() {
        // Same lookup as onCreate; the loop stops at the matching pid whatever its name, and DRM
        // storage is cleaned only in the messaging process.
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                String mProcessName = processInfo.processName;
                if (mProcessName.equals("com.welrerio.richmessage")) {
                    DrmUtils.cleanupStorage(this);
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningAppProcessInfo processInfo : mActivityManager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                String mProcessName = processInfo.processName;
                if (mProcessName.equals("com.welrerio.richmessage")) {
                    LayoutManager.getInstance().onConfigurationChanged(newConfig);
                }
                break;
            }
        }
    }
    
	public TelephonyManager getTelephonyManager() {
		// Fetched from the application context on the first call and cached in the field
		// afterwards.
		if (mTelephonyManager == null)
			mTelephonyManager = (TelephonyManager) getApplicationContext().getSystemService(TELEPHONY_SERVICE);
		return mTelephonyManager;
	}
	
    /**
     * Watches the SIM message URI and all URIs below it, since notifyForDescendants is true.
     */
    private void registerSimObserver(){
        getApplication().getContentResolver().registerContentObserver(TelephonyConstant.SimSms.CONTENT_URI_ANDROID, true,
        		MessageUtils.SimMessageObserver);
    }
    
    private void registerImageObserver(){
    	getApplication().getContentResolver().registerContentObserver(
    			MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, MessageUtils.sImageObserver);
    }
}
