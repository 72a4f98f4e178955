/*
 * Chooses which installed package's NotificationService should run and starts it, passing an int
 * command in the service_command extra. launchService looks for a running instance by class name,
 * picks the winner through findTheService and ServiceData, sends command 105 to a running instance
 * in another package via stopServiceInternal, then starts the winner. The chosen component is kept
 * in the singleton and later read by stopService and getContentUriString, so launchService or
 * selfCheck should be called first.
 */
package com.welrerio.notification;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.List;

/**
 * This class is responsible for launching / stopping the notification service.
 * Steps to get the ServiceComponent:
 * (1) get all available services declaring the start action
 * (2) choose the one with the highest version
 * (2-1) on equal versions, choose the package name that sorts first (ignoring case)
 */
public class Launcher {
    static final String TAG = "ServiceLauncher";
	
	static final String SERVICE_ACTION = "com.welrerio.notification.StartService";
	static final String SERVICE_META_VERSION = "com.welrerio.notification.version";
	static final String SERVICE_META_PACKAGE = "com.welrerio.notification.package";
	static final String gServiceName = NotificationService.class.getCanonicalName();
	
	static Launcher mInstance = null;
	
    /**
     * The first context passed is kept in the static instance; later calls ignore their argument.
     */
    public static synchronized Launcher getInstance(Context context)
    {
        if (mInstance == null) {
            mInstance = new Launcher(context);
        }
        return mInstance;
    }
    
	private Context mContext;
	/**
	 * Set by launchService and selfCheck; null until one of them runs, or when no service declares
	 * the action.
	 */
	private ComponentName mServiceComponent;
	
	private Launcher(Context context) {
		mContext = context;
	}

	/**
	 * Returns the component it started; flags is passed on as the service_command value.
	 */
	public ComponentName launchService(int flags) {
		boolean serviceRunning = false;
		ActivityManager.RunningServiceInfo si = null;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are checked.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(100);
        
        Log.e("===========", "Service #: " + services.size());
        for (ActivityManager.RunningServiceInfo service : services) {
            // Matched by class name alone, so an instance in any package counts.
            if (gServiceName.equals(service.service.getClassName())) {
                serviceRunning = true;
                si = service;
                Log.e("===========", "Service is running... " + service.pid);
                break;
            }
        }
        
		mServiceComponent = findTheService();
        if (serviceRunning) {
        	// if the running service is in the chosen package, keep it running;
        	// otherwise stop it
        	
        	if (si.service.getPackageName().equals(mServiceComponent.getPackageName())) {
        		Log.e("===========", "Lets use the existing service... ");
        	}
        	else {
                Intent intent = new Intent();
                ComponentName cn = new ComponentName(si.service.getPackageName(), si.service.getClassName());
                // Stopping goes through startService with command 105, not Context.stopService.
                stopServiceInternal(cn);
                
                if (Constants.LOGV_ENABLED) Log.d("===========", "Service stopped in: " + si.service.getPackageName());
        	}
        }
        
		Intent newIntent = new Intent();
        newIntent.setComponent(mServiceComponent);
        // Non-positive flags become 100: launchService(0) sends 100, launchService(3) sends 3.
        newIntent.putExtra("service_command", flags > 0 ? flags : 100);
        mContext.startService(newIntent);
		
        if (Constants.LOGV_ENABLED) Log.d(TAG, "Service started: " + mServiceComponent.getPackageName());
		return mServiceComponent;
		
	}
    /**
     * True when this app's own package is the chosen host; it also refreshes mServiceComponent as
     * a side effect.
     */
    boolean selfCheck() {
        if (Constants.LOGV_ENABLED) Log.d(TAG, "selfCheck...");
        
        String myPackageName = mContext.getPackageName();
        
        mServiceComponent = findTheService();
        return myPackageName.equals(mServiceComponent.getPackageName());
        
    }
    
	public void stopService(int flags) {
	    Intent intent = null;
	    // Falls back to this app's own NotificationService when no component has been chosen yet.
	    if (mServiceComponent != null) {
            intent = new Intent();
            intent.setComponent(mServiceComponent);
	    }
	    else {
	        Log.d(TAG, "== Why mServiceComponent is empty?? ==");
	        intent = new Intent(mContext, NotificationService.class);
	    }
	    
        intent.putExtra("service_command", flags);        
		mContext.stopService(intent);
		
	}
	
	/**
	 * Addresses the given component explicitly, so the command reaches that package's instance
	 * rather than the chosen one.
	 */
	private void stopServiceInternal(ComponentName cn) {
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.putExtra("service_command", 105);
		mContext.startService(intent);		
		if (Constants.LOGV_ENABLED) Log.d(TAG, "Stopping service in: " + cn.getPackageName());
	}

    /**
     * Maps a host package to the numeric suffix placed in the content URI authority.
     */
    private static final String[][] APPS_MAP = {
        {"com.welrerio.videochat", "12"},
        {"com.welrerio.richmessage", "13"},
        {"com.welrerio.touchdialer", "15"},
        {"com.welrerio.qiupu", "16"},
        {"com.welrerio.ao", "17"},
        {"com.welrerio.scimitar",   "18"},
    };

	public String getContentUriString() {
	    String pn = null;
	    if (mServiceComponent == null) {
	        // Without a chosen component, this app's own package is looked up instead.
	        pn = mContext.getPackageName();
	        Log.d("===========", "ServiceComponent is NOT initialized. Please call launchService() first!");
	    }
	    else {
	        pn = mServiceComponent.getPackageName();
	    }
		for(String[] s: APPS_MAP) {
		    if (pn.equals(s[0])) {
		        Log.i(TAG, "uri is:content://com.welrerio.notification_" + s[1] + "/user");
		        return "content://com.welrerio.notification_" + s[1] + "/user";
		    }
		}
		return "";
	}

	private ComponentName findTheService() {
		PackageManager pm = mContext.getPackageManager();
		
		Intent intent = new Intent(SERVICE_ACTION);
        // GET_META_DATA is needed so serviceInfo.metaData holds the version read below.
        List<ResolveInfo> resolveInfos =
            pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        
        if (resolveInfos == null || resolveInfos.size() == 0) {
            if (Constants.LOGV_ENABLED) Log.d(TAG, "Why we cannot find the service...");
            return null;
        }
        
        ServiceData sd = new ServiceData();
        
        for (ResolveInfo resolveInfo: resolveInfos) {
            if (null != resolveInfo) {
                ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                // Only services signed with the same certificates as this app are considered.
                if (serviceInfo == null || pm.checkSignatures(mContext.getPackageName(),
                        serviceInfo.packageName) != PackageManager.SIGNATURE_MATCH) {
                    if (Constants.LOGV_ENABLED) {
                        Log.d(TAG, "Skipping service with different signature: " + resolveInfo.resolvePackageName);
                    }
                    continue;
                }
                try {
                    // Bundle.getInt gives 0 when the key is absent; a null metaData throws, and
                    // the catch below skips that service.
                    int version = serviceInfo.metaData.getInt(SERVICE_META_VERSION);
                    
                    boolean updated = sd.updateIfNeeded(mContext, version, serviceInfo.packageName);
                    if (updated) {
                        // nothing to do
                    }
                    if (Constants.LOGV_ENABLED) {
                        Log.d(TAG, "Found service version: " + serviceInfo.packageName + " - " + version);
                    }
                }
                catch (Exception ex) {
                    Log.d(TAG, "Failed to get service version: " + resolveInfo.resolvePackageName, ex);
                }
            }
        }
        
        // If every candidate was skipped, ServiceData's defaults give com.welrerio.notification
        // with NotificationService.
        return sd.getComponentName();
	}

    /**
     * Running best-so-far while findTheService walks the candidates; only the version and package
     * change, the class name is fixed.
     */
    private class ServiceData {
        /**
         * Starts at -1 so the first candidate with version 0 or more replaces the default package.
         */
        int mVersion = -1;
        String mPackageName = "com.welrerio.notification";
        /**
         * Every chosen component uses NotificationService's class name, whatever the package.
         */
        String mServiceName = NotificationService.class.getCanonicalName();
        
        ServiceData() {
        }
        
        ServiceData(int version, String packageName) {
            this.mVersion = version;
            this.mPackageName = packageName;
        }
        
        boolean updateIfNeeded(Context context, int version, String packageName) {
            
            boolean updated = false;
            
            // A strictly higher version wins. On a tie, the package sorting first ignoring case
            // wins; for example, com.welrerio.ao beats com.welrerio.qiupu at equal versions.
            if (version > mVersion) {
                // higher version, let's choose it
                mVersion = version;
                mPackageName = packageName;
                updated = true;
            }
            else if (version == mVersion) {
                // equal version: prefer the package name that sorts first
                int compare = packageName.compareToIgnoreCase(mPackageName);
                // A compare of 0, such as names differing only in case, keeps the current one, so
                // the first found wins.
                if (compare < 0) {
                    mVersion = version;
                    mPackageName = packageName;
                    updated = true;
                }
            }
            return updated;
        }
        
        ComponentName getComponentName() {
            return new ComponentName(mPackageName, mServiceName);
        }
        
    }
	
}
