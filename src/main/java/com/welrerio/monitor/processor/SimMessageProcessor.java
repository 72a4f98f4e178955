/*
 * Hashes a SIM message row's _id, read, date and type by joining them with commas and taking the
 * String hash, so a change to any of these fields usually changes the value.
 */
package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

public class SimMessageProcessor extends DatabaseProcessor {
	
	public static final String SIMMSG_MIME = "message/sms/sim/android";
	public static final Uri SIMSMS_CONTENT_URI = Uri.parse("content://simsms");
	
	@Override
	public int getAppHashValue(Cursor cur, Uri uri) {
		
		String temp = "";
	
		//_id,
		temp += cur.getInt(cur.getColumnIndex("_id")) + ",";
		
		// read
		temp += cur.getInt(cur.getColumnIndex("read")) + ",";
		
		//date
		temp +=	cur.getInt(cur.getColumnIndex("date")) + ",";
		
		// type
		temp+=	cur.getInt(cur.getColumnIndex("type"));
		
		return temp.hashCode();
	}
}
