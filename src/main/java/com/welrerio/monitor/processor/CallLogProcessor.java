package com.welrerio.monitor.processor;

import android.database.Cursor;
import android.net.Uri;

import com.welrerio.monitor.MonitorUtil;

import java.util.LinkedList;

public class CallLogProcessor extends DatabaseProcessor {
	private final String ID_COL = "_id";
	private final String DATE_COL = "date";
	private final String NUMBER_COL = "number";    
	private final String CALLS_CONTENT_TBL = "calls";  
	protected LinkedList<MonitorUtil.QscData> mQscDataList = new LinkedList<MonitorUtil.QscData>();
	
	/**
	 * Only inserts queue a QscData entry. Deletes, updates and unchanged rows add nothing here.
	 */
	protected void handlerBroadcastData(Cursor appCur, Cursor monitorCur, int op) {
		// only inserted calls are reported
		if (18 == op) {
			recordDataForQsc(appCur);
		}
	}

	private void recordDataForQsc(Cursor appCur) {
		long time = appCur.getLong(appCur.getColumnIndex(DATE_COL));
		int id = appCur.getInt(appCur.getColumnIndex(ID_COL));
		String number = appCur.getString(appCur.getColumnIndex(NUMBER_COL));
		String mime = CALLS_CONTENT_TBL;
		MonitorUtil.QscData qd = new MonitorUtil.QscData(id, time, number, mime, -1);
		mQscDataList.add(qd);
	}
	
	@Override
	protected void broadcastDataChg() {
		MonitorUtil.notifyQsc(mCurrentContext, mQscDataList);
	}
	
	/**
	 * The hash depends on _id alone, so a row with a stored match always compares equal and is
	 * never reported as updated.
	 */
	public int getAppHashValue(Cursor cur, Uri appUri) {
		String temp = "";
		temp += cur.getString(cur.getColumnIndex("_id"));
		return temp.hashCode();
	}

}
