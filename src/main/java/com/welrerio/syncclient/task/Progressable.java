package com.welrerio.syncclient.task;

/**
 * provide infor of which step the task is excuting
 * 
 */
public interface Progressable {
	/**
	 * The status values are not consecutive: 0, 1, 100, 10000.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_START = 1;
	public static final int STATUS_ONGOING = 100;
	public static final int STATUS_END = 10000;
	
	public int getProgressStatus();
	
}
