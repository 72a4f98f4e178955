package com.welrerio.syncclient.task;

/**  
 * Request codes sent to the server
 */

public interface WelrerioRequestCode {
	/**
	 * request code for getting a list of items
	 */
	int SYNC_REQUEST_CODE_LIST_DISPLAY = 1;
	
	/**
	 * request code for getting how many items there are by category
	 */
	int SYNC_REQUEST_CODE_LIST_SIZE = 2;
	
	
}
