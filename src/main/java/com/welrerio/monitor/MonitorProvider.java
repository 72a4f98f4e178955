package com.welrerio.monitor;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

/**
 * Content provider over five tables. Each public URI selects its table by exact equality, with no
 * path or id matching.
 */
public class MonitorProvider extends ContentProvider {

	public static final Uri MONITOR_CHGLOG_URI = Uri
			.parse("content://monitorData_msg/dataChgLog");
	public static final Uri MONITOR_MESSAGE_CHGLOG_URI = Uri
			.parse("content://monitorData_msg/msgDataChgLog");
	public static final Uri MONITOR_CHECK_URI = Uri
			.parse("content://monitorData_msg/apphash");
	public static final Uri MONITOR_PRIORITY_URI = Uri
			.parse("content://monitorData_msg/priority");
	public static final Uri MONITOR_PLUGIN_URI = Uri
			.parse("content://monitorData_msg/plugin");

	private DatabaseHelper mOpenHelper;
	private String mLogTableName;
	private String mMsgLogTableName;
	private String mChkTableName;
	private String mPriorityTableName;
	private String mPluginTableName;

	@Override
	public boolean onCreate() {
		Context context = getContext();

		mLogTableName = "dataChgLog";
		mMsgLogTableName = "msgDataChgLog";
		mChkTableName = "apphash";
		mPriorityTableName = "priority";
		mPluginTableName = "plugin";

		mOpenHelper = new DatabaseHelper(context);

		return true;
	}

	@Override
	public String getType(Uri url) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String mTableName = getTableName(uri);

		qb.setTables(mTableName);

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		// Change-log reads ignore the caller's sort order and limit. At most one row comes back:
		// highest priority first, then lowest _id.
		if (uri.equals(MONITOR_CHGLOG_URI)) {
			String sort = "priority DESC, _id ASC";
			cursor = qb.query(db, projection, selection, selectionArgs, null,
					null, sort, "1");
		} else if (uri.equals(MONITOR_MESSAGE_CHGLOG_URI)) {
			// Message change-log reads always come back in _id order, whatever sort order the
			// caller passes.
			String sort = "_id ASC";
			cursor = qb.query(db, projection, selection, selectionArgs, null,
					null, sort);
		} else {
			cursor = qb.query(db, projection, selection, selectionArgs, null,
					null, sortOrder);
		}

		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String mTableName = getTableName(uri);

		// Any URI not listed in getTableName lands on the message log table.
		int count = db.delete(mTableName, selection, selectionArgs);
		if (count > 0) { // don't notify for messages delete
			if (!mTableName.equals(mMsgLogTableName)) {
				notifyChange(uri);
			}
		}

		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String mTableName = getTableName(uri);
		// INSERT OR REPLACE with _id taken from the row that has the same resourceid. A matching
		// row keeps its _id and is replaced instead of duplicated; with no match the subselect
		// gives NULL.
		if (MONITOR_CHGLOG_URI.equals(uri)) {
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT OR REPLACE ");
			sql.append(" INTO ");
			sql.append(mTableName);
			int size = 0;
			if (values != null && values.size() > 0)
				size = values.size();
			Object[] bindArgs = null;
			if (values != null && size > 0) {
				// values are bound as string literals, keyed by resourceid
				sql.append(" VALUES ( (select _id from ");
				sql.append(mTableName);
				sql.append(" where resourceid=?),?,?,?,?,?,?");
				// Order must match the table columns after _id. A missing key is bound as the text
				// "null", because String.valueOf is given a null Object.
				bindArgs = new Object[] {
						String.valueOf(values.get("resourceid")),
						String.valueOf(values.get("urivalue")),
						String.valueOf(values.get("mime")),
						String.valueOf(values.get("resourceid")),
						String.valueOf(values.get("action")),
						String.valueOf(values.get("priority")),
						String.valueOf(values.get("internal")) };
			}
			sql.append(",0)");
			if (bindArgs != null) {
				db.execSQL(sql.toString(), bindArgs);
			} else {
				db.execSQL(sql.toString());
			}
		} else {
			db.insert(mTableName, null, values);
		}

		// Every insert notifies, message log included, unlike update and delete.
		notifyChange(uri);

		// Returns the table URI that was passed in, not a URI for the new row.
		return uri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String mTableName = getTableName(uri);

		int count = db.update(mTableName, values, where, whereArgs);
		if (count > 0) { // don't notify for messages update
			if (!mTableName.equals(mMsgLogTableName)) {
				notifyChange(uri);
			}
		}

		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations) {

		ContentProviderResult[] results = null;
		try {
			results = super.applyBatch(operations);
		} catch (OperationApplicationException e) {
			// A failed batch is only logged, and the caller gets null instead of results.
			Log.e("MonitorManager", "applyBatch failed", e);
		}
		return results;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Anything unmatched, including unknown URIs, maps to the message log table.
	 */
	public String getTableName(Uri uri) {
		String tn = null;
		if (uri.equals(MONITOR_CHGLOG_URI)) {
			tn = mLogTableName;
		} else if (uri.equals(MONITOR_CHECK_URI)) {
			tn = mChkTableName;
		} else if (uri.equals(MONITOR_PRIORITY_URI)) {
			tn = mPriorityTableName;
		} else if (uri.equals(MONITOR_PLUGIN_URI)) {
			tn = mPluginTableName;
		} else {
			tn = mMsgLogTableName;
		}
		return tn;
	}

}
