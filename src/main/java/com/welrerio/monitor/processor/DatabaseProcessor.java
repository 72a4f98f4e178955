package com.welrerio.monitor.processor;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.welrerio.monitor.MonitorProvider;

/**
 * Detects row changes in a content URI by merging its rows with the stored (app_id, hashvalue)
 * rows for that URI. Both sides are read in descending id order.
 */
public class DatabaseProcessor extends GenericProcessor {

	public static final String DATA_INDEX_COLS = "index_cols";
    public static final String DATA_MONITOR_COLS = "monitor_cols";
    protected int mCheckMonitorPos = 0;
	protected int mCheckAppsPos = 0;
	protected String mIndexColumStr;
	protected String mMonitorColumStr;
	
	private Cursor mAppCur;
	private Cursor mMonitorCur;

    /**
     * Drops pending results so the next check requeries and starts at the first row of both
     * cursors.
     */
    protected void init() {
        mMonitorList.clear();
        mRecordList.clear();
        mCheckMonitorPos = 0;
        mCheckAppsPos = 0;
        mCount = 0;
    }

    public void reset() {
		init();
		if (mAppCur != null) {
			mAppCur.close();
		}
		if (mMonitorCur != null) {
			mMonitorCur.close();
		}
	}

    /**
     * A check can stop partway and resume later. When both positions are 0 the cursors are
     * requeried; otherwise the kept cursors continue from the saved positions.
     */
    protected void checkChgItem() {
        String where = "urivalue = ?";
        String[] whereParams = {mUri.toString()};
        Uri uri = MonitorProvider.MONITOR_CHECK_URI;
        if (mCheckAppsPos == 0 && mCheckMonitorPos == 0) {
            mAppCur = getData();
            mMonitorCur = mCurrentContext.getContentResolver().query(uri, null, where, whereParams,
                    "app_id  DESC");
        }
        try {
            if (mAppCur != null && mMonitorCur != null) {
                mAppCur.moveToPosition(mCheckAppsPos);
                mMonitorCur.moveToPosition(mCheckMonitorPos);
                chkData(mUri, mAppCur, mMonitorCur);
            }
        } finally {
            // The positions are saved only while the check is partway through: a cursor has moved
            // and not both are at their end. Both cursors are then kept, one still at 0 too, since
            // the resume requeries only when both positions are 0. Otherwise both are closed.
            boolean partway = mAppCur != null && mMonitorCur != null
                    && mAppCur.getPosition() + mMonitorCur.getPosition() != 0
                    && !(mAppCur.isAfterLast() && mMonitorCur.isAfterLast());
            if (mAppCur != null) {
                if (partway) {
                    mCheckAppsPos = mAppCur.getPosition();
                } else {
                    mAppCur.close();
                }
            }
            if (mMonitorCur != null) {
                if (partway) {
                    mCheckMonitorPos = mMonitorCur.getPosition();
                } else {
                    mMonitorCur.close();
                }
            }
        }
    }

	protected Cursor getData() {
		Cursor appCur = mCurrentContext.getContentResolver().query(mUri, null, null, null,
				"_id  DESC");
		return appCur;
	}

	// operations: 18 insert, 9 delete, 23 update, 0 unchanged
	protected void chkData(final Uri appUri, final Cursor appCur, final Cursor monitorCur) {
		
		try {
            int idColumn = appCur.getColumnIndexOrThrow("_id");
            
            // Ends early once checkFlag(257) holds, leaving both cursors where they stopped.
            while(!checkFlag(257)) {
                if(appCur.isAfterLast() && monitorCur.isAfterLast()) {
					break;
				}
				if(appCur.isAfterLast()) {
					handlerChkData(appUri, appCur, monitorCur, 9);
					monitorCur.moveToNext();
				} else if(monitorCur.isAfterLast()) {
					handlerChkData(appUri, appCur, monitorCur, 18);
					appCur.moveToNext();
				} else if (appCur.getInt(idColumn) < monitorCur.getInt(1)) {
					handlerChkData(appUri, appCur, monitorCur, 9);
					monitorCur.moveToNext();
				} else if (appCur.getInt(idColumn) > monitorCur.getInt(1)) {
					handlerChkData(appUri, appCur, monitorCur, 18);
					appCur.moveToNext();
				} else {
					// Equal ids: a different hash means an update (23). Both cursors advance in
					// either case.
					int hashvalue = getAppHashValue(appCur, mUri);
					if (hashvalue == monitorCur.getInt(2)) {
						handlerChkData(appUri, appCur, monitorCur,
								0);
						appCur.moveToNext();
						monitorCur.moveToNext();
					} else {
						handlerChkData(appUri, appCur, monitorCur, 23);
						appCur.moveToNext();
						monitorCur.moveToNext();
					}
				}
				checkAndSleep();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void handlerChkData(final Uri appUri, final Cursor appCur, final Cursor monitorCur, int op) {
		handlerMonitorData(appUri, appCur,
				monitorCur, op);
		handlerRecordData(appUri, appCur, monitorCur, op);
		handlerBroadcastData(appCur, monitorCur, op);
	}

	protected void handlerMonitorData(final Uri appUri, final Cursor appCur,
			final Cursor monitorCur, int op) {
		// Unchanged rows are listed only when flag 16 is set, and then they are reported as
		// inserts of the app row.
		if (op != 0
				|| checkFlag(16)) {
			int idIndex = appCur.getColumnIndexOrThrow("_id");
			MonitorData data = new MonitorData();
			data.operation = op;
			if (18 == op
					|| 23 == op) {
				data.rowId = appCur.getLong(idIndex);
			} else {
				if (9 == op
						|| 1 == op) {
					// Deletes take the id from column 1 of the monitor row, because the app cursor
					// has no matching row.
					data.rowId = monitorCur.getLong(1);
				} else if (op == 0) {
					data.rowId = appCur.getLong(idIndex);
					data.operation = 18;
				}
			}
			mMonitorList.add(data);
		}
	}

	protected void handlerRecordData(final Uri appUri, final Cursor appCur, final Cursor monitorCur, int op) {
	    // Unchanged rows need no change to the hash table.
	    if (op != 0) {
            RecordData rd = new RecordData();
            int idIndex = appCur.getColumnIndexOrThrow("_id");
            ContentValues values = new ContentValues();
            if (18 == op) {
                rd.values = getRecordValue(appCur, idIndex, values, appUri);
            } else if (9 == op) {
                rd.where = "_id = ?";
                // Column 0 is the stored row's own key, so only that row is touched.
                rd.whereParams = new String[] { String.valueOf(monitorCur.getLong(0)) };

            } else if (23 == op) {
                rd.values = getRecordValue(appCur, idIndex, values, appUri);
                rd.where = "_id = ?";
                rd.whereParams = new String[] { String.valueOf(monitorCur.getLong(0)) };

            } else if (1 == op) {
                // op 1 removes every stored row for this URI.
                rd.where = "urivalue = ?";
                rd.whereParams = new String[] { appUri.toString() };
            }
            rd.operation = op;
            mRecordList.add(rd);
	    } 

	}
	
	protected ContentValues getRecordValue(Cursor cur, int index, ContentValues values,Uri appUri) {
		int hashvalue = getAppHashValue(cur, appUri);
		values.put("app_id", cur.getLong(index));
		values.put("hashvalue", hashvalue);
		values.put("urivalue", appUri.toString());
		return values;
	}

    @Override
    protected void notifyAppChange() {
        // write2HashValueTable applies the recorded operations and then empties mRecordList.
        broadcastDataChg();
        writeData2ChgLog();
        write2HashValueTable();
    }

	protected void write2HashValueTable() {
		Uri uri = MonitorProvider.MONITOR_CHECK_URI;
		for (int j = 0; j < mRecordList.size(); j++) {
			RecordData rd = mRecordList.get(j);
			int op = rd.operation;
			if (18 == op) {
				mCurrentContext.getContentResolver().insert(uri, rd.values);
			} else if (9 == op) {
				mCurrentContext.getContentResolver().delete(uri, rd.where, rd.whereParams);
			} else if (1 == op) {
				mCurrentContext.getContentResolver().delete(uri, rd.where, rd.whereParams);
			} else if (23 == op) {
				mCurrentContext.getContentResolver().update(uri, rd.values, rd.where, rd.whereParams);
			}
		}
		mRecordList.clear();
	}
	
	protected void getLogDataInfo(MonitorData md,LogData ld) {
        ld.mMime = mMime; 
        ld.mUri = mUri.toString();
        // The resource id is the monitored URI with the row id appended, e.g. ".../bookmarks/42".
        ld.mResid = Uri.withAppendedPath(mUri, String.valueOf(md.rowId)).toString();
    }
	
	/**
	 * Hashes the monitored columns in order, each followed by ','. A null value contributes
	 * "null". String.hashCode is fixed by Java, so stored hashes stay comparable across runs. On a
	 * read failure the error is logged and the hash of the text gathered so far is returned.
	 */
	public int getAppHashValue(Cursor cur, Uri uri) {
		String temp = "";
		// every one of the chosen columns of the uri is used to compute the hash value
		try {
			String[] cols = mMonitorColumStr.split(",");
			for(int i = 0; i < cols.length; i++) {
				temp += cur.getString(cur.getColumnIndex(cols[i].trim())) + ",";
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("MonitorManager","Get the column value failed in :getPluginHashValue()");
		}
		return temp.hashCode();
	}
	
	public void setMonitorColums(String monitorCols) {
        mMonitorColumStr = monitorCols;
    }
	
	public void setIndexColums(String indexCols) {
        mIndexColumStr = indexCols;
    }

}
