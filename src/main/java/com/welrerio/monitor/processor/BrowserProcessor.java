package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

public class BrowserProcessor extends DatabaseProcessor {
	public static final Uri BROWSER_CONTENT_URI = Uri
			.parse("content://com.android.browser/bookmarks");
	public static final Uri BROWSER_HISTORY_CONTENT_URI = Uri
			.parse("content://com.android.browser/history");

	/**
	 * Bookmarks are limited to non-folder rows; history is unfiltered. Both are sorted by _id
	 * descending, the order the merge in chkData relies on.
	 */
	protected Cursor getData() { 
		String where = null;
		if(BROWSER_CONTENT_URI.equals(mUri)) {
			where = " folder = 0";
		}
		return mCurrentContext.getContentResolver().query(mUri, null, where, null, "_id  DESC");
	}

	public int getAppHashValue(Cursor cur, Uri appUri) {
		String temp = "";
		temp += cur.getString(cur.getColumnIndex("title")) + ",";
		temp += cur.getString(cur.getColumnIndex("url")) + ",";
		// The version column is read only for bookmarks, and mUri, not appUri, decides that.
		if(BROWSER_CONTENT_URI.equals(mUri)) {
			temp += cur.getInt(cur.getColumnIndex("version"));
		}
		return temp.hashCode();
	}
}
