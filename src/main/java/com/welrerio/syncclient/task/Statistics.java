/*
 * Collects a task's outcome for listeners: the result code, message, elapsed time, a misc map of
 * counts under the four key constants, and per-snapshot feedback. Tasks write the counts into
 * misc, as the restore task does in its finally block. They fill feedbacks from backup or restore
 * responses, and the getters read the values back.
 */
package com.welrerio.syncclient.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Statistics {
	
	public static final String INPUT_BACKUP_COUNT = "input-backup-count";
	public static final String INDEED_BACKUP_COUNT = "indeed-backup-count";
	public static final String INPUT_RESTORE_COUNT = "input-restore-count";
	public static final String INDEED_RESTORE_COUNT = "indeed-restore-count";
	
	/**
	 * result code
	 */
	public int result;
	public String message;
	public long elapse;
	public Map<String, Object> misc = new HashMap<String, Object>();
	
	public Object obj1;
	public Object obj2;
	
	/**
	 * Snapshot does not override equals or hashCode, so keys compare by identity, and two
	 * snapshots with equal text and category stay separate entries.
	 */
	public Map<Snapshot, FeedBack> feedbacks = new HashMap<Snapshot, FeedBack>();
	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Only counts present in misc are printed, so a restore run shows just the two restore
		// keys.
		sb.append("result:"+result+" message: "+message+" elapse :"+elapse+" bundle :[ ");
		findInBundle(sb, INPUT_BACKUP_COUNT);
		sb.append("  ");
		findInBundle(sb, INDEED_BACKUP_COUNT);
		sb.append("  ");
		findInBundle(sb, INPUT_RESTORE_COUNT);
		sb.append("  ");
		findInBundle(sb, INDEED_RESTORE_COUNT);
		sb.append("]");
		
		return sb.toString();
	}
	
	private StringBuilder findInBundle(StringBuilder sb, String key)
	{
		if(misc.containsKey(key))
		{
			sb.append(key).append(" : ").append(misc.get(key));
		}
		return sb;
	}
	
	/**
	 * Returns 0 when the key is absent or holds a non-Integer value; the three getters below
	 * follow the same rule.
	 */
	public int getInputBackupCount()
	{
		if (misc.containsKey(INPUT_BACKUP_COUNT)) {
			Object o = misc.get(INPUT_BACKUP_COUNT);
			if (o instanceof Integer) {
				return (Integer) o;
			}
		}
		
		return 0;
	}
	
	public int getRealBackupCount()
	{
		if (misc.containsKey(INDEED_BACKUP_COUNT)) {
			Object o = misc.get(INDEED_BACKUP_COUNT);
			if (o instanceof Integer) {
				return (Integer) o;
			}
		}
		
		return 0;
	}
	
	public int getInputRestoreCount()
	{
		if (misc.containsKey(INPUT_RESTORE_COUNT)) {
			Object o = misc.get(INPUT_RESTORE_COUNT);
			if (o instanceof Integer) {
				return (Integer) o;
			}
		}
		
		return 0;
	}
	
	public int getRealRestoreCount()
	{
		if (misc.containsKey(INDEED_RESTORE_COUNT)) {
			Object o = misc.get(INDEED_RESTORE_COUNT);
			if (o instanceof Integer) {
				return (Integer) o;
			}
		}
		
		return 0;
	}
	
	public long getElapseTime()
	{
		return elapse;
	}
	
	public int getResult()
	{
		return result;
	}
	
	public void setBackupResponse(BackupResponse bpResp)
	{
		if (bpResp != null) {
			
			Iterator<SnapshotItemResponse> iter = bpResp.iterator();
			while (iter.hasNext()) {
				
				SnapshotItemResponse itemResp = iter.next();
				FeedBack fb = new FeedBack(itemResp.success, itemResp.reason);
				feedbacks.put(itemResp.snapshot, fb);
				
			}
		}
	}
	
	public void setRestoreResponse(RestoreResponse rsponse) {
		if ( rsponse != null ) {
			
			Iterator<SyncableItem> iter = rsponse.iterator();
			while (iter.hasNext()) {
				
				SyncableItem item = iter.next();
				FeedBack fb = new FeedBack(true, null);
				// Every restored item is recorded as a success with no reason, keyed by a new
				// Snapshot that holds the item.
				feedbacks.put(new Snapshot(item.category(), item.snapshot(), item),fb);
				
			}
		}
	}

}
