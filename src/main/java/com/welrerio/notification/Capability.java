/*
 * Keeps a bit mask of which known client apps are installed and allowed to receive notifications,
 * stores it in one private preferences file and reports it to the server. App id n from
 * AppProvider owns bit n - 1, so ids 11 to 18 use bits 10 to 17. Three masks are stored: the
 * installed set under "capability", the user's enable mask under "enable_notification_value", and
 * their AND under "total_capability". Every path that changes a mask ends in updateCapability,
 * which logs the account in or out, sends a presence packet and posts the value over HTTP on a
 * background thread, whose outcome init later reads.
 */
package com.welrerio.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;

class Capability {
    private static final String TAG = "Capability";
    /**
     * Installed set ANDed with the enable mask; 0 until init or another update fills it.
     */
    private int mCapability = 0;
    /**
     * Sent as the username in the capability update URL.
     */
    private String mUserId;

    Capability (String userId){
        mUserId = userId;
    }

    int getValue (){
        return mCapability;
    }

    /**
     * Rebuilds the installed set from scratch on every call, unlike init, which reuses the stored
     * set when the last report worked.
     */
    void initCapability(Context context){
    	if(Constants.LOGD_ENABLED) Log.i(TAG, "initCapability");
        int capability = 0;
        SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);                
        // With no stored mask every known app counts as enabled.
        int enableNotificationValue = p.getInt("enable_notification_value", getAllEnableNotificationValue());
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applicationInfos = packageManager.getInstalledApplications(0);
        for (Iterator iterator = applicationInfos.iterator(); iterator.hasNext();) {
            ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();       
            String packageName = applicationInfo.packageName;
            int appId = AppProvider.getAppId(packageName);
            if(appId > 0){
                // For example, app id 13 sets bit 12, adding 4096.
                capability |= 1 << (appId -1);
            }
        }
		// The unmasked installed set is stored, so enabling an app later can restore it without a
		// rescan.
		saveCapability(context, capability);

		mCapability = capability & enableNotificationValue;
        if(Constants.LOGD_ENABLED) Log.i(TAG, "capability :" + capability + " and enableNotificationValue :" + enableNotificationValue + " and mCapability :" + mCapability);
		updateCapability(context, mCapability);
    }
    
    void init(Context context) {
    	// Skips all work once a positive value is held in memory.
    	if(mCapability <= 0){
	    	Log.i("queryUser", "initCapability");
	    	SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
	    	boolean checked = p.getBoolean("checked", false);
	    	String updateResult = p.getString("update_result", "fail");
	    	int capabilityBefore = p.getInt("capability", 0);
	    	int enableNotificationValue = p.getInt("enable_notification_value", getAllEnableNotificationValue());
	    	Log.i(TAG, "capabilityBefore is:"+capabilityBefore);
	    	Log.i(TAG, "checked is:"+checked);
	    	// The scan below ORs into the stored set, so it can add bits but does not clear one
	    	// for a package no longer installed.
	    	int capability = capabilityBefore;
	    	// A rescan happens on first run, where the defaults are 0, false and "fail", or when
	    	// the last HTTP report did not succeed; any stored result other than "fail" counts as
	    	// success.
	    	if(capabilityBefore == 0 || !checked || "fail".equals(updateResult)){
	            List<ApplicationInfo> applicationInfos = context.getPackageManager().getInstalledApplications(0);
	            for (Iterator iterator = applicationInfos.iterator(); iterator.hasNext();) {
	                ApplicationInfo applicationInfo = (ApplicationInfo) iterator.next();       
	                String packageName = applicationInfo.packageName;
	                int appId = AppProvider.getAppId(packageName);
	                if(appId > 0){
	                    capability |= 1 << (appId -1);
	                }
	
	            }
	            Log.i(TAG, "capability is:" + capability);
	            saveCapability(context, capability);
	            // Marks the scan as done so the next init can skip it.
	            saveCheckedApp(context, true);
	            updateCapability(context, capability & enableNotificationValue);
	    	}else{
	    		Log.i(TAG, "have checked install app");
	            // The stored set is kept as is, but the masked value is still reported again.
	            updateCapability(context, capability & enableNotificationValue);
	    	}
	    	// The value kept here is the installed set ANDed with the enable mask.
	    	mCapability = capability & enableNotificationValue;
    	}
    }

    /**
     * Called with "add" or "remove" to set or clear one app's bit in the stored installed set;
     * packages not in the table are ignored.
     */
    void update(Context context, String packageName, String addOrRemove){
        SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        int appId = AppProvider.getAppId(packageName);
        if(appId > 0){
            int capabilityBefore = p.getInt("capability", 0);
            int enableNotificationValue = p.getInt("enable_notification_value", getAllEnableNotificationValue());
            if(Constants.LOGV_ENABLED) Log.i(TAG, "capabilityBefore is:"+capabilityBefore);
            int capability = 0;
            if("add".equals(addOrRemove)){
                // For example, adding app id 13 to a stored set of 1024 gives 1024 | 4096 = 5120.
                capability = capabilityBefore | 1 << (appId -1);
                if(Constants.LOGV_ENABLED) Log.i(TAG, "add" + " " + packageName
                	+ " and the package cap is:" + (1 << (appId -1))
                	+ " capability is:" + capability);
            }else if("remove".equals(addOrRemove)){
                // Removing app id 13 from 5120 clears bit 12 and leaves 1024.
                capability =  capabilityBefore & ~(1 << (appId -1));
                if(Constants.LOGV_ENABLED) Log.i(TAG, "the remove package cap opp is:"
                	+ ((int) (Math.pow(2, 31) - 1) - (1 << (appId - 1))));
                if(Constants.LOGV_ENABLED) Log.i(TAG, "remove" + " " + packageName
                		+ " and the package cap is:" + (1 << (appId -1))
                		+ " capability is:" + capability);
            }
            saveCapability(context, capability);  
            mCapability = capability & enableNotificationValue;
            if(Constants.LOGD_ENABLED) Log.i(TAG, "capability :" + capability + " and enableNotificationValue :" + enableNotificationValue + " and mCapability :" + mCapability);
            updateCapability(context, mCapability);
        }
    }
    
    /**
     * Sets or clears one app's bit in the enable mask and recomputes the reported value from the
     * stored installed set, which stays unchanged.
     */
    void updateEnableNotificationValue(Context context, String packageName, String enableOrDisable){
        SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        int appId = AppProvider.getAppId(packageName);
        if(appId > 0){
            int capability = p.getInt("capability", 0);
            int enableNotificationValue = p.getInt("enable_notification_value", getAllEnableNotificationValue());
            if(enableOrDisable.equals("enable")){
                enableNotificationValue |= 1 << (appId - 1);
            } else if(enableOrDisable.equals("disable")){
                enableNotificationValue &= ~(1 << (appId - 1));
            }
            // The mask is saved even when the argument is neither "enable" nor "disable", leaving
            // it as read.
            saveEnableNotificationValue(context, enableNotificationValue);
            mCapability = capability & enableNotificationValue;
            if(Constants.LOGD_ENABLED) Log.i(TAG, "capability :" + capability + " and enableNotificationValue :" + enableNotificationValue + " and mCapability :" + mCapability);
            updateCapability(context, mCapability);
        }
    }

    private void saveEnableNotificationValue(Context context, int enableNotificationValue) {
        SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("enable_notification_value", enableNotificationValue);
        editor.commit();
    }

    private void saveCapability(Context context, int capability) {
        SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("capability", capability);
        editor.commit();
    }
    
    void saveCheckedApp(Context context, boolean checked){
    	SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("checked", checked);
        editor.commit();
    }
    
    private void saveUpdateResult(Context context, String updateresult){
    	SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("update_result", updateresult);
        editor.commit();
    }
    
    /**
     * Sends nothing, only a log line, unless the service instance exists and its connection is
     * present and connected.
     */
    public void sendCapabilityPacket(int capability) {
    	Log.i(TAG, "sendCapabilityPacket");
    	if(NotificationService.getInstance() == null) {
    		Log.i(TAG, "instance: null");
    	} else if (NotificationService.getInstance().getConnection() == null) {
    		Log.i(TAG, "connection: null");
    	} else if (!NotificationService.getInstance().getConnection().isConnected()) {
    		Log.i(TAG, "isConnected: false");
    	} else {
    		Log.i(TAG, "send packet");
			Presence myPresence = new Presence(Presence.Type.available);
			myPresence.setMode(Presence.Mode.available);
			// The mask travels in the status text; a value of 5120 gives "cap_5120".
			myPresence.setStatus("cap_" + capability);
			NotificationService.getInstance().getConnection().sendPacket(myPresence);
    	}
    }
    
    /**
     * The previous total is read before the new one is saved, so the step from 0 to a nonzero
     * total that triggers login is seen once.
     */
    private void updateCapability(final Context context, final int totalCapability){
    	if (totalCapability == 0) {
			// capability == 0, no app needs notifications, so log out.
    		if(NotificationService.getInstance() != null) {
    			NotificationService.getInstance().mAccount.logout();
    		}
    	}
		final SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
		// The default is the all-enabled mask, not 0, so a first call never logs in here.
		int totalCapabilityBefore = p.getInt("total_capability", getAllEnableNotificationValue());
		if(Constants.LOGD_ENABLED) Log.i(TAG, "totalCapabilityBefore :" + totalCapabilityBefore + " capability :" + totalCapability);
		// Login happens only on the step from 0 to a positive total, the counterpart of the logout
		// above.
		if(totalCapabilityBefore == 0 && totalCapability > 0){
			if(NotificationService.getInstance() != null) {
                NotificationService.getInstance().mAccount.login();
            }
		}
		sendCapabilityPacket(totalCapability);
    	saveTotalCapability(context, totalCapability);
    	// The HTTP report runs on its own thread so the caller never waits on the network; its
    	// result is written to "update_result" for init to read.
    	new Thread(new Runnable() {
			@Override
			public void run() {
		    	String sURL = composeCapabilityUpdateUrl(mUserId, totalCapability);
		    	Log.i(TAG, "url is:"+sURL);
		    	HttpURLConnection con = null;
		        try {
		            URL url = new URL(sURL);
		            con = (HttpURLConnection) url.openConnection();
		            con.setDoOutput(true);
		
				    // Both connect and read give up after 5 seconds, which lands in the catch and
				    // records "fail".
				    con.setConnectTimeout(5000);
				    con.setReadTimeout(5000);
		    	    con.connect();
		    	    // Only a 200 response counts; any other code, like an exception, stores "fail"
		    	    // so the next init rescans.
		    	    if(con.getResponseCode() == HttpURLConnection.HTTP_OK) {
		    	    	Log.i(TAG, "HTTP OK");
		    	    	saveUpdateResult(context, "successs");
		    	    } else {
		    	    	saveUpdateResult(context, "fail");
		    	    }
		    	} catch(Exception e) {
		    		e.printStackTrace();
		    		if(Constants.LOGD_ENABLED) Log.i(TAG, e.toString());
		    		saveUpdateResult(context, "fail");
		    	} finally {
		    		if (con != null) con.disconnect();
		    	}				
			}
		}).start();
    }
    
   /**
    * Server host and HTTP port come from LinxSettings; the user id and mask go in the query
    * string.
    */
   private String composeCapabilityUpdateUrl(String id, int capability) {
       return "http://" + LinxSettings.getInstance().getLinxServer() + ":" + LinxSettings.getInstance().getHttpPort() + "/plugins/xDevice/updatecapability?username=" + id + "&capability=" + capability;
   }
   
   private int getAllEnableNotificationValue() {
       int maxAppId = AppProvider.getMaxAppId();
       int minAppId = AppProvider.getMinAppId();
       if(Constants.LOGD_ENABLED) Log.i(TAG, "maxAppId :" + maxAppId + "minAppId :" + minAppId);
       // With ids 11 to 18 this is (1 << 18) - (1 << 10) = 261120, the mask with bits 10 to 17
       // set, so every table app is enabled; subtraction binds tighter than the shift, so the
       // second term is 1 << 10.
       return (1 << maxAppId) - (1 << minAppId -1); 
   }
   
   private void saveTotalCapability(Context context, int totalCapability){
	   SharedPreferences p = context.getSharedPreferences("com.welrerio.notification_preferences", Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = p.edit();
       editor.putInt("total_capability", totalCapability);
       editor.commit();
   }
}
