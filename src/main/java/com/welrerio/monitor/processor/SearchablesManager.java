/*
 * Finds every activity that answers a custom intent action, reads each one's searchable XML
 * meta-data into SearchableData records keyed by URI, and then syncs the monitor provider's
 * tables. The constructor runs the steps in order: buildSearchableList fills mSearchablesMap, and
 * updateData2Db compares that map with the stored plugin rows. URIs already stored are left alone.
 * Stored URIs that were not found again are deleted from the plugin table. Newly found records are
 * inserted in batches into both the plugin and priority tables.
 */
package com.welrerio.monitor.processor;

import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.monitor.MonitorProvider;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class SearchablesManager {
	
	public static String ACTION_SEARCHABLE_DATA = "com.welrerio.search.intent.action.mmssearchable";
	public static String MD_LABEL_SEARCHABLE = "welrerio.app.searchable";
	
	private Context mContext;
	/**
	 * Keyed by content URI; the first record seen for a URI wins, and later duplicates are dropped
	 * in getSearchableDataInfo.
	 */
	private HashMap<String, SearchableData> mSearchablesMap = null;
	
	
	public SearchablesManager(Context context) {
		mContext = context;
		mSearchablesMap = new HashMap<String, SearchableData>();
		init();
	}

	/**
	 * Order matters: the map must be filled before updateData2Db compares it against the stored
	 * rows.
	 */
	private void init() {
		
		buildSearchableList();
		updateData2Db();
	}
	
	/**
	 * Splits stored URIs into those still found (insSet, skipped on insert) and those no longer
	 * found (delSet, deleted); a null or empty cursor leaves both empty, so every found record is
	 * inserted.
	 */
	private void updateData2Db() {
		
		HashSet<String> insSet = new HashSet<String>();
		HashSet<String> delSet = new HashSet<String>();
		Cursor cur = mContext.getContentResolver().query(
				MonitorProvider.MONITOR_PLUGIN_URI, null, null, null, null);
		
		if( cur != null && 0 != cur.getCount() )  {
			while( cur.moveToNext() ) {
				String uri = cur.getString(cur.getColumnIndex("urivalue"));
				if( mSearchablesMap.containsKey(uri) ) {
					insSet.add(uri);
				} else {
					delSet.add(uri);
				}
			}
		}
		if( cur != null ) {
			cur.close();
		}
		
		updatePluginTable( insSet, delSet );
		updatePriorityTable( insSet );
	}
	
	/**
	 * If applyBatch throws, clear is skipped and the failed operations stay in the list, so they
	 * are sent again with the next batch.
	 */
	private void updatePluginTable( Set<String> insSet, Set<String> delSet ) {
		
		Set<Entry<String, SearchableData>> values = mSearchablesMap.entrySet();
		Iterator<Entry<String, SearchableData>> iter = null;
		ArrayList<ContentProviderOperation> operationList 
							= new ArrayList<ContentProviderOperation>();
		
		int jj = 0;
		// kk starts at 1, so the first flush comes after four inserts (kk reaches 5), then every
		// five more; jj == size forces a last flush at the final entry.
		int kk = 1;
		int size = values.size();
		
		iter = values.iterator();
		while (iter.hasNext()) {
			Entry<String, SearchableData> entry = iter.next();
			SearchableData sdi = entry.getValue();
			jj ++;
			if( !insSet.contains( sdi.mUri ) ) {
				
				operationList.add(ContentProviderOperation.newInsert( MonitorProvider.MONITOR_PLUGIN_URI )
										.withValue("urivalue", sdi.mUri)
										.withValue("mime", sdi.mMime)
										.withValue("indexCols", sdi.mIndexColumStr)
										.withValue("monitorCols", sdi.mMonitorColumStr)
										.withValue("priority", sdi.mPriority)
										.build() );
				kk ++;
			}
			
			// apply the pending inserts in batches, and at the last entry
			if( kk%5 == 0 || jj == size ) {
				
				try {
					mContext.getContentResolver().applyBatch(
							MonitorProvider.MONITOR_PLUGIN_URI.getAuthority(), 
							operationList);
					operationList.clear();
					Thread.sleep(10);
				} catch (Exception e) {
					Log.e("MonitorManager", "batch write to plugin table fail.");
					e.printStackTrace();
				}		
			}
		}
		
		// Deletes touch only the plugin table; the priority table keeps rows for URIs removed
		// here.
		if( 0 == delSet.size() ) {
			return ;
		}
		
		kk = 0;
		operationList = new ArrayList<ContentProviderOperation>();
		Iterator<String> delIter = delSet.iterator();
		while( delIter.hasNext() ) {
			String uri = delIter.next();
			String where = "urivalue = ? ";
			String[] params = { uri };
			
			operationList.add(ContentProviderOperation.newDelete( MonitorProvider.MONITOR_PLUGIN_URI )
									.withSelection(where, params)
									.build());
			kk ++;
			// Here kk starts at 0, so deletes flush every five and the remainder at the end; for
			// example, 7 stale URIs go out as 5 then 2.
			if( kk%5 == 0 || kk == delSet.size() ) {
				
				try {
					mContext.getContentResolver().applyBatch(
							MonitorProvider.MONITOR_PLUGIN_URI.getAuthority(), 
									operationList);
					operationList.clear();
				} catch (Exception e) {
					Log.e("MonitorManager", "batch delete from plugin table fail.");
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * Adds a priority row for each newly found record, batched the same way as the plugin inserts.
	 */
	private void updatePriorityTable( Set<String> insSet ) {
		
		Set<Entry<String, SearchableData>> values = mSearchablesMap.entrySet();
		Iterator<Entry<String, SearchableData>> iter = null;
		ArrayList<ContentProviderOperation> operationList 
							= new ArrayList<ContentProviderOperation>();
		
		int jj = 0;
		int kk = 1;
		int size = values.size();
		
		iter = values.iterator();
		while (iter.hasNext()) {
			Entry<String, SearchableData> entry = iter.next();
			SearchableData sdi = entry.getValue();
			jj ++;
			if( !insSet.contains( sdi.mUri ) ) {
				String cate = sdi.mMime;
				// The category is the MIME prefix before the first slash, e.g. "message/sms" gives
				// "message"; a MIME without a slash is stored whole, and null stays null.
				if( cate != null && -1 != cate.indexOf("/") )
					cate = cate.substring(0, cate.indexOf("/"));
				
				operationList.add(ContentProviderOperation.newInsert( MonitorProvider.MONITOR_PRIORITY_URI )
										.withValue("category", cate)
										.withValue("urivalue", sdi.mUri)
										.withValue("mime", sdi.mMime)
										.withValue("priority", sdi.mPriority)
										.build() );
				kk ++;
			}
			
			if( kk%5 == 0 || jj == size ) {
				
				try {
					mContext.getContentResolver().applyBatch(
							MonitorProvider.MONITOR_PRIORITY_URI.getAuthority(), 
										operationList);
					operationList.clear();
					Thread.sleep(10);
				} catch (Exception e) {
					Log.e("MonitorManager", "batch write to plugin table fail.");
					e.printStackTrace();
				}		
			}
		}
		
	}
	
	/**
	 * Calling this again adds only URIs not already in the map and does not write to the database.
	 */
	public void buildSearchableList() {

		PackageManager pm = mContext.getPackageManager();

		Intent intent = new Intent(ACTION_SEARCHABLE_DATA);
		List<ResolveInfo> searchList = pm.queryIntentActivities(intent,
				PackageManager.GET_META_DATA);

		if (searchList != null) {

			int count = searchList.size();
			for (int ii = 0; ii < count; ii++) {
				ResolveInfo info = searchList.get(ii);
				ActivityInfo ai = info.activityInfo;

				getSearchableDataInfo(mContext, ai);
			}
		}
	}

	/**
	 * Every start tag of any name becomes one SearchableData built from its attributes; returns
	 * quietly if the package context or the meta-data cannot be loaded.
	 */
	private void getSearchableDataInfo(Context context, ActivityInfo activity) {

		Context theirContext = null;

		ComponentName cName = new ComponentName(activity.packageName,
				activity.name);
		theirContext = createActivityContext(context, cName);
		if (theirContext == null) {
			return;
		}
		XmlResourceParser xml = activity.loadXmlMetaData(
				theirContext.getPackageManager(), MD_LABEL_SEARCHABLE);
		if (xml == null) {
			return;
		}

		try {

			parse:
			while (true) {

				int tagType = xml.next();
				if (tagType == XmlPullParser.END_DOCUMENT)
					break;
				if (XmlPullParser.START_TAG != tagType)
					continue;

				int count = 0;
				SearchableData sdi = new SearchableData();
				count = xml.getAttributeCount();
				for (int ii = 0; ii < count; ii++) {

					String name = xml.getAttributeName(ii).trim();
					String value = xml.getAttributeValue(ii).trim();

					// an invalid attribute stops parsing of the whole file
					if (!chkSearchableData(name, value)) {
						Log.d("MonitorManager",
								"plugin data config xml invalid: name, value");
						break parse;
					}

					if (name.equalsIgnoreCase("mime")) {
						sdi.mMime = value;
					} else if (name.equalsIgnoreCase("uri")) {
						sdi.mUri = value;
					} else if (name.equalsIgnoreCase("monitor_cols")) {
						sdi.mMonitorColumStr = value;
					} else if (name.equalsIgnoreCase("index_cols")) {
						sdi.mIndexColumStr = value;
					} else if (name.equalsIgnoreCase("priority")) {
						// The value already passed chkSearchableData, so it parses and lies from 0
						// to 4.
						sdi.mPriority = Integer.valueOf(value);
					} else {
						Log.d("MonitorManager",
								"Parse searchable data xml file error. :"
										+ name);
					}
				}

				// Tags without a uri attribute are discarded.
				if( sdi.mUri != null && 
					!mSearchablesMap.containsKey(sdi.mUri) )
					mSearchablesMap.put(sdi.mUri, sdi);

			} // while loop
		} catch (Exception e) {
			// A non-numeric priority makes Integer.valueOf throw inside chkSearchableData and
			// lands here, ending this file's parse; records already added stay in the map.
			e.printStackTrace();
			Log.e("MonitorManager", "Reading searchable metadata: ", e);
		} finally {
			// Runs on every exit path, including the labelled break.
			xml.close();
		}
	}
	
	/**
	 * Returns null when the package cannot be opened, and the caller then skips that activity.
	 */
	private static Context createActivityContext(Context context,
			ComponentName activity) {

		Context theirContext = null;

		try {
			theirContext = context.createPackageContext(activity
					.getPackageName(), 0);
		} catch (Exception e) {
			Log.e("MonitorManager",
					"Package not found " + activity.getPackageName());
		}

		return theirContext;
	}
	
	/**
	 * Rejects empty names or values and a priority outside 0 to 4, e.g. "5" or "-1"; a non-numeric
	 * priority throws NumberFormatException instead of returning false.
	 */
	private boolean chkSearchableData( String key, String value ) {
		
		boolean valid = true;
		
		if( TextUtils.isEmpty(key) || TextUtils.isEmpty(value) ) 
			valid = false;
		
		if( key.equalsIgnoreCase("priority") &&
				(Integer.valueOf(value) > 4 ||
				 Integer.valueOf(value) < 0))  {
			valid = false;
		}
		
		return valid;		
	}
	
	/**
	 * Returns the map this manager holds, so changes made through it are seen here too.
	 */
	public HashMap<String, SearchableData> getSearchableMap() {
		return mSearchablesMap;
	}
	
	/**
	 * One parsed start tag: the MIME type, content URI, priority and the two column lists, kept as
	 * raw attribute strings.
	 */
	public static class SearchableData {
		
		String mMime;
		String mUri;
		int mPriority;
		String mIndexColumStr;
		String mMonitorColumStr;

		/**
		 * Bundle keys match the XML attribute names that filled each field.
		 */
		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putInt("priority", mPriority);
			b.putString("uri", mUri);
			b.putString("mime", mMime);
			b.putString("index_cols", mIndexColumStr);
			b.putString("monitor_cols", mMonitorColumStr);
			return b;
		}
		public String getMime() {
			return mMime;
		}
		public String getUri() {
			return mUri;
		}
		public int getPriority() {
			return mPriority;
		}
		public String getIndexCols() {
			return mIndexColumStr;
		}
		public String getMonitorCols() {
			return mMonitorColumStr;
		}
	}
}
