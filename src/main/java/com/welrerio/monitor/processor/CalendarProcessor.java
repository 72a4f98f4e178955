package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

public class CalendarProcessor extends DatabaseProcessor {

	protected Cursor getData() {
		// Only rows with eventStatus 0 or 1 are compared. A row whose status leaves that set drops
		// out of the query and is then reported as deleted.
		String where = " (eventStatus = 0) or (eventStatus = 1)";
		Cursor appCur = mCurrentContext.getContentResolver().query(mUri, null, where, null,
				"_id  DESC");
		return appCur;
	}

	public int getAppHashValue(Cursor cur, Uri appUri) {
		String temp = "";
		String type = cur.getString(cur.getColumnIndex("organizer"));
		// Rows whose organizer is "Phone" (trimmed, any case) hash only _id and sync_data2. Edits
		// to their other columns are not detected.
		if (type != null && type.trim().equalsIgnoreCase("Phone")) {
			temp += cur.getString(cur.getColumnIndex("_id")) + ",";
			temp += cur.getString(cur.getColumnIndex("sync_data2"));
		} else {
			temp += cur.getString(cur.getColumnIndex("title")) + ",";
			temp += cur.getString(cur.getColumnIndex("eventLocation")) + ",";
			temp += cur.getString(cur.getColumnIndex("description")) + ",";
			temp += cur.getString(cur.getColumnIndex("duration")) + ",";
			temp += cur.getLong(cur.getColumnIndex("dtstart")) + ",";
			temp += cur.getInt(cur.getColumnIndex("dtend")) + ",";
			temp += cur.getInt(cur.getColumnIndex("allDay"));
		}
		return temp.hashCode();
	}

}
