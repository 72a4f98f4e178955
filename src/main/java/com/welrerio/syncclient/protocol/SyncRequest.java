package com.welrerio.syncclient.protocol;

public interface SyncRequest {
	/**
	 * Caps in bytes: 51,200 for sync requests, 52,428,800 for file requests.
	 */
	int MAX_SYNC_REQUEST_SIZE = 50*1024;
	int MAX_FILE_REQUEST_SIZE = 50*1024*1024;
	/**
	 * is used to get current request size
	 * @return
	 */
	public int getSize();
}
