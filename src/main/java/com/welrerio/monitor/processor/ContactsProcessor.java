package com.welrerio.monitor.processor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

public class ContactsProcessor extends DatabaseProcessor {

	/**
	 * Unlike the base class, no change log is written. The broadcast is built from mMonitorList
	 * before the hash table is updated.
	 */
	protected void notifyAppChange() {
		broadcastDataChg();
		write2HashValueTable();
	}

	protected Cursor getData() {
		String where = " deleted = 0"; // ignore the deleted contacts
		Cursor appCur = mCurrentContext.getContentResolver().query(mUri, null, where, null,
				"_id  DESC");
		return appCur;
	}
	
	/**
	 * The value is the prefix plus "rowId-op" pairs joined by ';' and ending in "$23". For
	 * example, (5,18),(3,9) gives "...raw_contacts$5-18;3-9$23". Any op 1 sets the value to prefix
	 * + "0$1" instead and stops the loop.
	 */
	protected void broadcastDataChg() {
		if(mMonitorList.isEmpty()) {
            return ;
        }
		String temp = null;
        if(mMonitorList.get(0) != null) 
            temp = "/data/data/com.android.providers.contacts/databases/contacts2.db$raw_contacts$";
        StringBuilder idStr = new StringBuilder();
        Intent intent = new Intent("com.welrerio.richmessage.SQLITE_CHANGE");
        for (int i=0; i < mMonitorList.size(); i++) {
            if(1 == mMonitorList.get(i).operation) {
                intent.putExtra("value", temp+ 0 +"$"+1);
                break;
            }
            idStr.append(mMonitorList.get(i).rowId).append("-")
            .append(mMonitorList.get(i).operation).append(';');
            if(i+1 == mMonitorList.size()) {
                idStr.deleteCharAt(idStr.length() - 1);
                idStr.append('$').append(String.valueOf(23));
                intent.putExtra("value", temp+idStr.toString());
            }
        }
        mCurrentContext.sendBroadcast(intent);
        // Cleared so the next check starts from an empty list.
        mMonitorList.clear();
	}

	public int getAppHashValue(Cursor cur, Uri appUri) {
		long contact_id = cur.getLong(cur.getColumnIndex("contact_id"));
		String name = cur.getString(cur.getColumnIndex("display_name"));
		int version = cur.getInt(cur.getColumnIndex("version"));
		String temp = name + "," + version + "," + contact_id + ",";
		return temp.hashCode();
	}
}
