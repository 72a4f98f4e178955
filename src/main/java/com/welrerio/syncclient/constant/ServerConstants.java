/*
 * Holds the string keys, format names, content types and integer codes the sync client shares. It
 * has no methods, only constants, and two of the strings are built by joining other constants.
 */
package com.welrerio.syncclient.constant;

public class ServerConstants {

	public static final String MD5 = "md5";
	public static final String URL = "url";
	public static final String DATA = "data";
	public static final String RESULT = "result";
	public static final String ORDER = "order";
	public static final String REASON = "reason";
	public static final String SUBTYPE = "subtype";

	/**
	 * SUCCEED and FAIL are 1 and 0, which is unlike the RESULT_CODE set below, where 0 means OK.
	 */
	public static final int SUCCEED = 1;
	public static final int FAIL = 0;

	public static final String PATH = "path";
	public static final String CATEGORY = "category";
	public static final String CATEGORY_FILE = "file";
	public static final String CATEGORY_TEXT = "text";

	private static final String PROTOCOL = "protocol";
	public static final String FORM_FIELD_PREFIX = "__x__";
	/**
	 * Built from the prefix, so it evaluates to "__x__protocol"; changing FORM_FIELD_PREFIX
	 * changes this key as well.
	 */
	public static final String FORM_FIELD_PROTOCOL = FORM_FIELD_PREFIX
			+ "protocol";
	public static final String STREAM = "stream";
	public static final String BUCKET = "bucket";

	public static final String VERSION = "version";
	public static final String PROPERTIES = "properties";
	public static final String SNAPSHOT = "snapshot";
	public static final String STATUS = "status";
	public static final String CONTENT = "content";
	public static final String FORMAT = "format";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String CODE = "code";
	public static final String APPID = "YOUR_APP_ID";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	public static final String FORMAT_B64 = "b64";
	public static final String FORMAT_TXT = "txt";

	public static final String CONTENT_TYPE_SNAPSHOT = "application/welrerio-snapshot";
	public static final String CONTENT_TYPE_CONFIGURATION = "application/welrerio-configuration";


	/**
	 * Evaluates to "b64.syncml" and tracks any change to FORMAT_B64.
	 */
	public static final String FORMAT_B64_SYNCML = FORMAT_B64 + ".syncml";
	public static final String CONTENT_TYPE_SYNC_DATA = "application/welrerio-sync";
	

	public static final int PROTOCOL_SNAPSHOT = 1;
	public static final int PROTOCOL_DATA = 2;

	public static final int HUNDRED = 100;

	/**
	 * Zero means OK and the negative codes are failures. HttpRequestTaskV2 assigns only 0, -9, 10
	 * and 12 from this set, starting from -1 before a request runs.
	 */
	public static final int RESULT_CODE_OK = 0;
	public static final int RESULT_CODE_NA = 1;
	public static final int RESULT_CODE_INVALID_TICKET = -1;
	public static final int RESULT_CODE_BAD_DATA = -2;
	public static final int RESULT_CODE_BAD_FORMAT = -3;
	public static final int RESULT_CODE_BAD_REQUEST = -4;
	public static final int RESULT_CODE_CREATE_BEAN = -5;

	public static final int RESULT_CODE_BAD_PROTOCOL = -6;
	public static final int RESULT_CODE_UNKNOWN_CATEGORY = -7;
	public static final int RESULT_CODE_INVALID_URL = -8;
	public static final int RESULT_CODE_SERVER_FAILED = -9;
	public static final int RESULT_CODE_UNKNOWN_CONTEXT_PATH = -10;
	public static final int RESULT_CODE_DATA_NOT_EXIST = -11;
	public static final int RESULT_CODE_ERROR_SERVER_UNKNOWN = -99;
	/**
	 * These codes sit in a positive range of 10 to 12, apart from the negative ones.
	 * HttpRequestTaskV2 produces 10 for an IOException and 12 for a ClientProtocolException.
	 */
	public static final int RESULT_CODE_NETWORK_ERROR = 10;
	public static final int RESULT_CODE_USER_CANCEL = 11;
	public static final int RESULT_CODE_BAD_CLIENT_PROTOCOL = 12;
	
	
	/**
	 * Each operation has a config variant one higher: 300 and 301 for backup, 400 and 401 for
	 * restore.
	 */
	public static final int ALERTCODE_BACKUP = 300;
	public static final int ALERTCODE_BACKUP_CONFIG = 301;
	public static final int ALERTCODE_RESTORE = 400;
	public static final int ALERTCODE_RESTORE_CONFIG = 401;
	
	
}
