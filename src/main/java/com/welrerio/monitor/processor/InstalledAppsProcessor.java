/*
 * Reports launchable apps to the change log, either through a full scan or one package event at a
 * time. A scan lists every activity matching MAIN/LAUNCHER and queues each one as an INSERT entry,
 * with the package in dbPath and the activity class in tableName. The queue is written through
 * writeData2ChgLog whenever checkAndSleep calls notifyAppChange. The static notifyAppsChg does not
 * touch the queue: it maps one package broadcast to DELETE, INSERT or UPDATE rows inserted
 * directly, then sends a data-change broadcast to a fixed receiver.
 */
package com.welrerio.monitor.processor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welrerio.monitor.MonitorProvider;
import com.welrerio.monitor.MonitorUtil;

import java.util.List;

public class InstalledAppsProcessor extends GenericProcessor  {

    /**
     * Written as the urivalue of each row that notifyAppsChg inserts.
     */
    public static final Uri APP_CONTENT_URI = Uri.parse("content://Application");
    
	@Override
	protected void init() {
		// Clears both lists and the check counter, so the next scan starts its notify count from
		// zero.
		mMonitorList.clear();
        mRecordList.clear(); 
        mCount = 0;
	}

	@Override
	public void reset() {
		init();
	}
	
	@Override
	protected void checkChgItem() {
		PackageManager pm = mCurrentContext.getPackageManager();
		//get a list of installed apps.
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		// Every app is queued as an insert without comparing it to earlier scans; the queue is
		// written at the 10th and every 50th item via checkAndSleep.
		for(ResolveInfo ri : apps){
			MonitorData data = new MonitorData();
			data.dbPath = ri.activityInfo.packageName;
			data.tableName = ri.activityInfo.name;
			data.operation = INSERT_OP;
			mMonitorList.add(data);
			checkAndSleep();
		}
	}
	
	@Override
	protected void notifyAppChange() {
		writeData2ChgLog();
	}
	
	@Override
	protected void getLogDataInfo(MonitorData md,LogData ld) {
			ld.mMime = mMime;
			// Needs setUri beforehand, since a null mUri throws here; the resource id has the form
			// pkg/pkg.MainActivity.
			ld.mUri = mUri.toString();
			ld.mResid = md.dbPath + "/" + md.tableName;
	}
	
	public static void notifyAppsChg(Context ctx, Intent intent, String action) {
		
		if(Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
			String pkgName = null;
			// A package data URI has the form package:<name>, so the part after the first colon is
			// the name; with no colon pkgName stays null and is still written.
			String[] info = intent.getData().toString().split(":");
			if(info.length >1 ){
				pkgName = info[1];
			}
			write2DataChgLog(pkgName, DELETE_OP,ctx);
		} else if(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
			String[] pkgList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			for (int i=0; i<pkgList.length; i++) {
				write2DataChgLog(pkgList[i], DELETE_OP,ctx);
			}
		} else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
			String[] pkgList = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
			for (int i=0; i<pkgList.length; i++) {
				// A package that becomes available is logged only if it has a launcher activity;
				// all others are skipped.
				String appId = findApplication(ctx, pkgList[i]) ;
				if (appId!=null)
					write2DataChgLog(appId, INSERT_OP,ctx);
			}
		} else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
			String[] info = intent.getData().toString().split(":");
			if(info.length <= 1) return;
			String pkgName = info[1];
			
			// A changed package that still has a launcher activity is logged as an update of
			// package/activity; one without is logged as a delete by package name.
			String appId = findApplication(ctx, pkgName);
			if(appId!=null) {
				write2DataChgLog(appId, UPDATE_OP,ctx);
			} else {
				write2DataChgLog(pkgName, DELETE_OP,ctx);
			}
		} else {
			// Every other action is treated as an added package and logged as an insert, but only
			// if it has a launcher activity.
			String[] info = intent.getData().toString().split(":");
			if(info.length <= 1) return;
			String pkgName = info[1] ;
			String appId = findApplication(ctx,pkgName) ;
			if (appId==null)
				return;
			write2DataChgLog(appId, INSERT_OP,ctx);
		}
		
		// Sent after each branch that does not return early, even when no row was written.
		Intent in = new Intent("com.welrerio.richmessage.DATA_CHANGE");
        in.setClassName("com.welrerio.richmessage","com.welrerio.search.core.SearchReceiver");
        ctx.sendBroadcast(in);
	}
	

	/**
	 * Returns package/activity for the first launcher activity of pkgName, or null if it has none.
	 */
	private static String findApplication(Context ctx, String pkgName) {
		String appId = null ;
		PackageManager pm = ctx.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
		for(ResolveInfo ri : apps){
			if(ri.activityInfo.packageName.equals(pkgName)) {
				appId = MonitorUtil.joinString("/", ri.activityInfo.packageName, ri.activityInfo.name);
				break;
			}
		}
		return appId ;
	}
	
	private static void write2DataChgLog(String uriString, int operation,Context ctx) {
	    ContentValues val = new ContentValues();
	    val.put("urivalue", APP_CONTENT_URI.toString());
	    val.put("mime", "app/application/android");
	    val.put("resourceid", uriString);
	    val.put("action", operation);
	    val.put("internal", 1);
	    val.put("priority", DELETE_OP);
	    ctx.getContentResolver().insert(
	    		MonitorProvider.MONITOR_CHGLOG_URI, val);
	}
	
}
