package com.welrerio.syncclient.task;

/**
 * The Task is a abstract class,it offers a frame for the task manage
 */
public interface Taskable {
	/**
	 *no need sync,in other word the client and server data is synchronized.
	 */
	 int RESULT_OK_NO_NEED_BACKUP = 101;
	 
	 /**
	  * no need to restore, in other word the input data is empty
	  */
	 int RESULT_OK_NO_NEED_RESTORE = 102;
	 /**
	  * backup all data successfully
	  */
	 int RESULT_OK_BACKUP_FULL = 103;
	 /**
	  * backup most of the data, most of the failed data are duplicate
	  */
	 int RESULT_OK_BACKUP_PART = 104;
	 /**
	  * restore all data successfully
	  */
	 int RESULT_OK_RESTORE_FULL = 105;
	 /**
	  * restore most of the data, most of the failed data are duplicate
	  */
	 int RESULT_OK_RESTORE_PART = 106;
	
	/**
	 * The task then running or finished, this is the entrance
	 * @return
	 */
	public int start();
	/**
	 * Get task result
	 * @return
	 */
	public int getResult();

	/**
	 * Get task status
	 * @return  return {@link TaskStatus}
	 */
	public TaskStatus getStatus();
	/**
	 * set task status
	 * @param status
	 */
	public void setStatus(TaskStatus status);
	
	/**
	 * terminate the task
	 */
	public void terminate();
}
