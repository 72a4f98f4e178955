package com.welrerio.syncclient.protocol;

import com.welrerio.syncclient.task.EnumInitResponseCode;
import com.welrerio.syncclient.task.Snapshot;

/**
 * Response of server for preform.
 */
public abstract class SnapshotResponse implements Iterable<Snapshot>{
	/**
	 * Raw response text as passed in. code stays 0 unless a subclass sets it.
	 */
	public String data;
	public int code;

	/**
	 * Get response data with result.
	 * 
	 * @param data
	 */
	public SnapshotResponse(String data) {
		this.data = data;
	}
	/**
	 * parse response code from json
	 * @return
	 */
	public abstract EnumInitResponseCode getResponseCode();
	/**
	 * filter the data which maybe has been deleted 
	 */
	public abstract void filterData();
}
