/*
 * Message processor that writes changes to a separate message change log and, on inserts, collects
 * per-message summaries that broadcastDataChg passes to MonitorUtil.notifyQsc. A static recrawl
 * flag, set under a shared lock, is copied into the instance by readRecrawlFlag, which also clears
 * it so each request is used once. While that copy and the MONITOR_RECRAWL bit are both set,
 * writes go only to the message log; otherwise they go to both logs.
 */
package com.welrerio.monitor.processor;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.util.Log;

import com.welrerio.monitor.MonitorProvider;
import com.welrerio.monitor.MonitorUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class MessageProcessor extends DatabaseProcessor {

    /**
     * Content provider URI to get SMS data
     */
    public static final Uri SMS_CONTENT_URI = Uri.parse("content://sms");
    public static final Uri MMS_CONTENT_URI = Uri.parse("content://mms");
    public static final Uri IM_CONTENT_URI = Uri.parse("content://mms-sms-im/im");
    public static final Uri MSG_THREAD_CONTENT_URI = Uri.parse("content://mms-sms");

    public static final String MMS_SMS_MIME = "message/mms-sms/android";
    public static final String SMS_MIME = "message/sms/android";

    public static final String MMS_MIME = "message/mms/android";

    public static final String SMS_CONTENT_TBL = "sms";

    public static final String MMS_CONTENT_TBL = "pdu";

    /**
     * Shared by all instances and guarded by mLock in both of its accessors.
     */
    private static boolean mMsgRecrawlFlag = false;
    private static ReentrantLock mLock = new ReentrantLock();
    
    private final String DATE_COL = "date";
    private final String ADDR_COL = "address";
    private final String THREAD_ID_COL = "thread_id";
    
    /**
     * This instance's copy of the recrawl request for the current run; reset clears it.
     */
    private boolean mMsgFlag = false;
    protected LinkedList<MonitorUtil.QscData> mQscDataList = new LinkedList<MonitorUtil.QscData>();

    public static final String MSG_MIME = "message";
    
    /**
     * Removes message log rows whose resourceid contains uri anywhere; % or _ inside uri still act
     * as LIKE wildcards.
     */
    public static void deleteDataInChgLog(Context ctx, String uri) {
      //Remove the change log entries whose resource id contains the uri
        String where =  "resourceid" + " like ?";
        ctx.getContentResolver().delete(MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI, where,
                new String[] { "%" + uri + "%" });
    }

    @Override
    public void writeData2ChgLog() {
        // 消息只有在重新抓取时只要向消息表写入记录
        if (mMsgFlag && checkFlag(MONITOR_RECRAWL)) {
            writeData2MsgChgLog();
        } else {
            // writeData2MsgChgLog leaves mMonitorList intact, so the base write that follows sees
            // the same entries and then clears them.
            writeData2MsgChgLog();
            super.writeData2ChgLog();
        }
    }

    public void writeData2MsgChgLog() {
        String RESID = "resourceid";
        String ACTION = "action";
        if (mMonitorList.size() == 0) {
            return;
        }

        GenericProcessor.LogData ld = new GenericProcessor.LogData();
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        for (int i = 0; i < mMonitorList.size(); i++) {
            GenericProcessor.MonitorData md = mMonitorList.get(i);
            getLogDataInfo(md, ld);

            // Rows hold only the resource id from getLogDataInfo and the action.
            builder = ContentProviderOperation.newInsert(
                    MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI).withValue(RESID, ld.mResid)
                    .withValue(ACTION, md.operation);
            ops.add(builder.build());
            ld.reset();
        }

        try {
            mCurrentContext.getContentResolver().applyBatch(
                    MonitorProvider.MONITOR_MESSAGE_CHGLOG_URI.getAuthority(), ops);
        } catch (RemoteException e) {
            Log.e("MsgDatabaseData", "applyBatch failed", e);
        } catch (OperationApplicationException e) {
            Log.e("MsgDatabaseData", e.getLocalizedMessage());
        }
    }

    @Override
    protected void handlerBroadcastData(Cursor myCur, Cursor sharedCur, int operation) {
        // Only inserts are collected; all other operations are ignored.
        if (INSERT_OP == operation) {
            String sms_uri = SMS_CONTENT_URI.toString();
            String mms_uri = MMS_CONTENT_URI.toString();
            String im_uri = IM_CONTENT_URI.toString();
            
            long time = myCur.getLong(myCur.getColumnIndex(DATE_COL));
            // Column 0 is read as the row id, so the cursor's projection must put the id first.
            int id = myCur.getInt(0);
            String mime ="";
            String number ="";
            int th_id = -1;
            String uri = mUri.toString();
            // SMS and IM rows record the address with type sms, MMS rows record the thread id with
            // type pdu, and any other URI leaves an empty type, an empty number and thread id -1.
            if(sms_uri.equalsIgnoreCase(uri) || im_uri.equalsIgnoreCase(uri)) {
            	mime = SMS_CONTENT_TBL;
                number = myCur.getString(myCur.getColumnIndex(ADDR_COL));
            } else if(mms_uri.equalsIgnoreCase(uri)) {
            	mime = MMS_CONTENT_TBL;
                th_id = myCur.getInt(myCur.getColumnIndex(THREAD_ID_COL));
            }
            
            MonitorUtil.QscData qd = new MonitorUtil.QscData(id, time, number, mime, th_id);
            mQscDataList.add(qd);
        }
    }
    
    @Override
    protected void broadcastDataChg() {
    	MonitorUtil.notifyQsc(mCurrentContext, mQscDataList);
    }
    
    public static void setRecrawlFlag(boolean flag) {
    	mLock.lock();
        try {
            mMsgRecrawlFlag = flag;
        } finally {
            mLock.unlock();
        }
    } 
    
    public void readRecrawlFlag() {
    	mLock.lock();
        try {
            // Copy and clear happen under one lock, so a flag set at the same time is either seen
            // now or kept for the next read.
            mMsgFlag = mMsgRecrawlFlag;
            mMsgRecrawlFlag = false;
        } finally {
        	mLock.unlock();
        }
    }

    /**
     * Drops the recrawl copy, so a later run without a new request writes both logs.
     */
    public void reset() {
        super.reset();
        mMsgFlag = false;
    }

    @Override
	public int getAppHashValue(Cursor cur,Uri appUri) {
    	// Hash over id, date, read state and either the SMS/IM type or the MMS message box and
    	// status. Any other URI hashes only the first three fields, with a trailing comma.
    	String temp = "";
    	// Example: an SMS row with id 5, date 1000, read 1 and type 2 hashes the string
    	// "5,1000,1,2".
    	temp += cur.getString(cur.getColumnIndex(Sms._ID))+",";
    	temp += cur.getInt(cur.getColumnIndex(Sms.DATE))+",";
    	temp += cur.getInt(cur.getColumnIndex(Sms.READ))+",";
    	if(appUri.equals(SMS_CONTENT_URI)||IM_CONTENT_URI.equals(appUri)) {
    		temp += cur.getInt(cur.getColumnIndex(Sms.TYPE));
    	} else if(appUri.equals(MMS_CONTENT_URI)) {
    		temp += cur.getInt(cur.getColumnIndex(Mms.MESSAGE_BOX)) + ",";
    		temp += cur.getInt(cur.getColumnIndex(Mms.STATUS));
    	}
    	return temp.hashCode();
	}
}
