package com.welrerio.syncclient.task;

/**
 * Listener Result definition.
 * 
 * 
 */
public interface BaseListenerResult {
	/**
	 * 0 is success. Negative codes are server-side errors. 10 and 11 are client-side conditions
	 * set by AbstractTask.
	 */
	int RESULT_CODE_OK = 0;
	/**
	 * Request parameters error.
	 */
	int RESULT_CODE_BAD_FORMAT = -3;

	/**
	 * invalid ticket to access server end.
	 */
	int RESULT_CODE_INVALID_TICKET = -1;
	/**
	 * data given for request error
	 */

	int RESULT_CODE_BAD_DATA = -2;

	/**
	 * can not create response bean
	 */
	int RESULT_CODE_CREATE_BEAN = -5;
	/**
	 * bad protocol
	 */
	int RESULT_CODE_BAD_PROTOCOL = -6;
	
	/**
	 * unknown category
	 */
	int RESULT_CODE_UNKNOWN_CATEGORY = -7;
	
	/**
	 * invalid url specified
	 */
	int RESULT_CODE_INVALID_URL = -8;
	
	/**
	 * server failed
	 */
	int RESULT_CODE_SERVER_FAILED = -9;
	
	/**
	 * unknown context path given by server
	 */
	int RESULT_CODE_UNKNOWN_CONTEXT_PATH = -10;
	/**
	 * data does not exists on the server
	 */
	
	int RESULT_CODE_DATA_NOT_EXIST = -11;
	
	/**
	 * Also the value ResponseRetriever uses when "result" is absent.
	 */
	int RESULT_CODE_ERROR_UNKNOWN = -99;
	/**
	 * any io error, such as can not
	 * access server,network appear errors, so forth.
	 */
	int RESULT_CODE_NETWORK_ERROR = 10;

	/**
	 * when user cancel task, it is to return constant int 11.
	 */
	int RESULT_CODE_USER_CANCEL = 11;
}
