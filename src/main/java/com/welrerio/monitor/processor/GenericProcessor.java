/*
 * Base for processors that scan one source of changes, queue each change as a MonitorData entry in
 * mMonitorList, and write the queue to the change log provider as one batch of inserts. execute
 * clears the cancel and pause bits, marks the processor running and passes control to the
 * subclass's checkChgItem. The subclass calls checkAndSleep for each item, which sometimes
 * triggers notifyAppChange and waits a delay chosen from the priority. checkFinish ends a run by
 * either notifying or resetting, then clears the running state. mMonitorFlag is a public bit set
 * read and changed through checkFlag, setFlag and resetFlag.
 */
package com.welrerio.monitor.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.welrerio.monitor.MonitorProvider;
import com.welrerio.monitor.MonitorUtil;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class GenericProcessor {
	
	/**
	 * One detected change; the subclass decides what dbPath and tableName hold, and operation is
	 * one of the *_OP codes, written as the log row's action value.
	 */
	public static class MonitorData {
		String dbPath;
		String tableName;
		int operation;
		long rowId;
	}
	
	/**
	 * Scratch record filled by getLogDataInfo; one instance is reused for every entry of a write,
	 * and reset nulls its fields so no value carries over to the next row.
	 */
	public static class LogData {
		String mUri;
		String mMime;
		String mResid;
		public void reset() {
			mMime = null;
			mResid = null;
			mUri = null;
		}
	}

	public static class RecordData {
		String where;
		String[] whereParams;
		ContentValues values;
		int operation;
	}
	
	/**
	 * Number of checkAndSleep calls between periodic notifyAppChange calls.
	 */
	public static final int CHECK_NUMBER = 50;
	/**
	 * Operation codes stored in the change log's action column; the shown code compares them by
	 * equality, not as bit masks.
	 */
	public static final int CHECK_OP = 0x00000000;
    public static final int DELETEALL_OP = 0x00000001;
    public static final int DELETE_OP = 0x00000009;
    public static final int INSERT_OP = 0x00000012;
    public static final int UPDATE_OP = 0x00000017;
    
    /**
     * Priority levels; setSleepStrategy gives LOW, BOTTOM, TOO_LOW and any unlisted value the
     * longest delay.
     */
    public static final int PRIOTY_BOTTOM = 0x00000000;
    public static final int PRIOTY_TOO_LOW = 0x00000001;
    public static final int PRIOTY_LOW = 0x00000002;
    public static final int PRIOTY_MIDDLE = 0x00000003;
    public static final int PRIOTY_HIGH = 0x00000004;
    
    /**
     * Bits of mMonitorFlag; each uses a different bit, so they can be combined with | and tested
     * together with checkFlag.
     */
    public static final int MONITOR_PAUSE = 0x00000001;
    public static final int MONITOR_RECRAWL = 0x00000010;
    public static final String DATA_RECRAWL = "recrawl";
    public static final int MONITOR_CANCEL = 0x00000100;
    
    
	protected long mTimeStamp;
	protected int mPriority;
	protected String mMime;
	protected Uri mUri;
	/**
	 * Public, so other code can change bits directly; execute clears CANCEL and PAUSE at the start
	 * of each run.
	 */
	public int mMonitorFlag = 0;
	protected LinkedList<RecordData> mRecordList = new LinkedList<RecordData>();
	protected LinkedList<MonitorData> mMonitorList = new LinkedList<MonitorData>();
	/**
	 * Items checked in the current run, incremented by checkAndSleep and set back to 0 by a
	 * subclass init such as InstalledAppsProcessor's.
	 */
	protected int mCount;
	/**
	 * Delay in milliseconds after each checked item.
	 */
	protected int mSleepTime;
	
    /**
     * Change log column names used by writeData2ChgLog; InstalledAppsProcessor writes the same
     * names as literals.
     */
    String PRI = "priority";
    String URI = "urivalue";
    String MIME = "mime";
    String RESID = "resourceid";
    String ACTION = "action";
    String INTERNAL = "internal";
    
    protected static final int SLEEP_TIME1 = 60;
    protected static final int SLEEP_TIME2 = 100; 
    protected static final int SLEEP_TIME3 = 200;
    
    private boolean mIsRunning;
	
	protected Context mCurrentContext;
	
	/**
	 * mPriority is still 0 (PRIOTY_BOTTOM) here, so construction always yields SLEEP_TIME3;
	 * setSleepStrategy has to run again after setPriority to get a shorter delay.
	 */
	public GenericProcessor() {
		setSleepStrategy();
	}
	
	/**
	 * Execute process 
	 */
	public void execute(){
		// Set before the scan so isRunning reports true for the whole of checkChgItem; only
		// checkFinish clears it.
		mIsRunning = true;
		resetFlag(MONITOR_CANCEL|MONITOR_PAUSE);
		checkChgItem();
	}
	
	/**
	 * Check all the items for the mime type
	 */
	protected abstract void checkChgItem();
	
	/**
	 * Check if it need a notify
	 */
	protected abstract void notifyAppChange();
	
	/**
	 * Reset the processor
	 */
	public abstract void reset();
	
	/**
	 * Write the monitored changes to the change log
	 */
	public void writeData2ChgLog() {
		// With no entries, or without the receiving package installed, nothing is written and the
		// queued entries are kept.
		boolean isPkgExit = MonitorUtil.packageExists(mCurrentContext, "com.welrerio.richmessage");
        if(mMonitorList.size() ==0 || !isPkgExit) return;
           
		LogData ld = new LogData();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ContentProviderOperation.Builder builder;
        // All entries go into one batch so a single applyBatch call writes them; each row carries
        // the current mPriority and INTERNAL set to 1.
        for(int i=0;i<mMonitorList.size();i++) {
        	MonitorData md = mMonitorList.get(i);
        	getLogDataInfo(md, ld);
        		
        	builder = ContentProviderOperation
        	.newInsert(MonitorProvider.MONITOR_CHGLOG_URI)
        	.withValue(URI, ld.mUri)
        	.withValue(MIME, ld.mMime)
        	.withValue(RESID, ld.mResid)
        	.withValue(ACTION, md.operation)
        	.withValue(INTERNAL, 1)
        	.withValue(PRI, mPriority);
        	ops.add(builder.build());
        	ld.reset();
    	}
    
        // Failures are only logged; the list is cleared below in every case, so entries from a
        // failed batch are dropped.
        try {
        	mCurrentContext.getContentResolver()
        	.applyBatch(MonitorProvider.MONITOR_CHGLOG_URI.getAuthority(), ops);
        } catch(RemoteException e) {
        	Log.e("MonitorManager", "applyBatch failed", e);
        } catch(OperationApplicationException e) {
        	Log.e("MonitorManager", e.getLocalizedMessage());
        }
		mMonitorList.clear();
	}
	
	/**
	 * Get logdata struct according to data in monitorDb and monitorlist
	 * @param md
	 * @param Ld
	 */
	protected abstract void getLogDataInfo(MonitorData md,LogData Ld);
	
	/**
	 * Notify the change if the timeStamp is unchanged, otherwise reset
	 * @param isTimeStampChange
	 */
	public void checkFinish(boolean isTimeStampChange) {
		// An unchanged timestamp reports the run through notifyAppChange and the search
		// notification; a changed one calls the subclass reset instead.
		if(!isTimeStampChange) {
			notifyAppChange();
			MonitorUtil.send2NotifySearch(mCurrentContext);
		} else {
			reset();
		}
		mIsRunning = false;
	}
	
	protected abstract void init();
	
	/**
	 * Set the different sleeptime for different priority 
	 */
	protected void setSleepStrategy() {
    	 // Example: mPriority 4 (HIGH) gives 60 ms, 3 (MIDDLE) gives 100 ms, and every other value
    	 // gives 200 ms.
    	 mSleepTime = SLEEP_TIME3;
    	 switch (mPriority) {
		case PRIOTY_LOW:
			mSleepTime = SLEEP_TIME3;
			break;
		case PRIOTY_MIDDLE:
			mSleepTime = SLEEP_TIME2;
			break;
		case PRIOTY_HIGH:
			mSleepTime = SLEEP_TIME1;
			break;
		default:
			mSleepTime = SLEEP_TIME3;
			break;
		}
	}
	
	/**
	 * Check if need notify change , and control the speed
	 */
	protected void checkAndSleep() {
		// Example: notifyAppChange runs on the 10th, 50th, 100th and 150th calls; the 10th call
		// covers scans shorter than 50 items.
		mCount ++;
		// Notify the change every CHECK_NUMBER times,
		// and at the 10th time for short queries
		if(mCount%CHECK_NUMBER==0 || 10 == mCount) {
			notifyAppChange();
		}
		try {
			// An interrupt only cuts this delay short; it is swallowed and the scan goes on.
			Thread.sleep(mSleepTime);
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Empty hook; MessageProcessor overrides it to collect inserted messages.
	 */
	protected void handlerBroadcastData(Cursor myCur, Cursor sharedCur, int operation) {
		
	}
	
	protected void broadcastDataChg() {
	
	}
	
	/**
	 * True if any bit of chk is set, e.g. checkFlag(MONITOR_CANCEL|MONITOR_PAUSE) is true when
	 * either one is set.
	 */
	public boolean checkFlag(int chk){
		return (mMonitorFlag&chk) != 0;
	}
	
	public void setFlag(int set){
		mMonitorFlag |= set;
	}
	
	public void resetFlag(int set){
		 // Clears only the given bits; e.g. flags 0x111 with resetFlag(0x101) leave 0x010.
		 mMonitorFlag  &= ~set;
	}
	
	public String getMime(){
		return mMime;
	}
	
	public Uri getUri() {
		return mUri;
	}
	
	public int getPriority() {
		return mPriority;
	}
	
	public long getTimeStamp() {
		return mTimeStamp;
	}
	 
	public boolean isRunning(){
		return mIsRunning;
	}
	public void setTimeStamp(long timeStamp){
		mTimeStamp = timeStamp;
	}
	public void setMime(String mime){
		mMime = mime;
	}
	
	public void setUri(Uri uri) {
		mUri = uri;
	}
	
	public void setPriority(int pri) {
		mPriority = pri;
	}
	
	public void setContext(Context ctx) {
		mCurrentContext = ctx;
	}
}
