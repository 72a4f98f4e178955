/*
 * Uploads the configuration held in a ConfigurationStream to the server and reports the outcome to
 * a ConfigurationBackupListener. start runs super.start, posts the prepare step and then calls
 * startBackupConfiguraion. That method builds a signed URL from the account ticket, checks that
 * the server is reachable, and posts a JSON body with version, subtype and Base64 data, with the
 * target URL in a header. It then reads the reply. Each exception on that path is turned by start
 * into a numeric code through notifyError, which also stores it in result. start's finally block
 * copies result into stat and calls notifyFinish.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.AuthorizeException;
import com.welrerio.syncclient.exception.BadDataRequestException;
import com.welrerio.syncclient.exception.BadRequestFormatException;
import com.welrerio.syncclient.exception.BadResponseFormatException;
import com.welrerio.syncclient.exception.CommonErrorException;
import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.exception.UserCancelException;
import com.welrerio.syncclient.protocol.ProtocolTextHandler;
import com.welrerio.syncclient.protocol.ResponseRetriever;
import com.welrerio.syncclient.utils.Base64Utils;
import com.welrerio.syncclient.utils.ConfigUtils;
import com.welrerio.syncclient.utils.MD5Utils;
import com.welrerio.syncclient.utils.NetworkUtils;
import com.welrerio.syncclient.utils.StreamUtils;
import com.welrerio.syncclient.utils.TicketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationBackupTaskV2 extends AbstractTask {
	
	private static final String TAG = "ConfigurationBackupTaskV2";
	
	/**
	 * Payload to upload, set only by the constructor; if it is null, startBackupConfiguraion
	 * throws BadRequestFormatException, which start reports as -3.
	 */
	private ConfigurationStream config;
	private ConfigurationBackupListener listener;
	/**
	 * Sent as the "url" request header and mixed into hash(), so two backup tasks with the same
	 * target produce the same hash.
	 */
	protected String targetURL;
	
	public ConfigurationBackupTaskV2(SyncAccount account,ConfigurationBackupListener listener,String targetURL,ConfigurationStream config) {
		super(account);
		this.targetURL = targetURL;
		this.listener = listener;	
		this.config = config;
	}

	/**
	 * onError receives either the codes start chooses (10, 11, -1, -2, -3, -6, -99) or a
	 * CommonErrorException's own code.
	 */
	public interface ConfigurationBackupListener{
		public void onBackup(boolean result);
		public void onError(int errCode, String errorMessage);
	}
	
	/**
	 * Returns true when the reply code is RESULT_CODE_OK. Other codes go to ProtocolTextHandler,
	 * and if its handle() returns without throwing, the method ends with NetworkErrorException.
	 * closeConnection runs in finally on every path.
	 */
	protected boolean startBackupConfiguraion() throws UserCancelException, NetworkErrorException, AuthorizeException, BadDataRequestException, BadRequestFormatException,
			BadResponseFormatException, CommonErrorException {
		boolean opStatus = false;		
		ResponseRetriever retriever = null;
		InputStream is = null;

		// Checked before any URL building or network work, so a missing payload fails without
		// contacting the server.
		if(config == null) {
			throw new BadRequestFormatException("please set valid config first");
		}
		
		try {
			String url = account.appendTicket(ConfigUtils.getConfigurationBackupURL());
			// The signature is generated over an empty parameter list and sent with
			// sign_method=md5 and a fixed appid of 10.
			String signature = TicketUtils.generateSignature(new ArrayList());
			StringBuilder sb = new StringBuilder(url);
			sb.append("&appid=10");
			sb.append("&sign_method=md5");
			sb.append("&sign=" + signature);
			url = sb.toString();
			// log the base URL only, the full URL carries the ticket and signature
			QLog.log(TAG, "URL:" + ConfigUtils.getConfigurationBackupURL());
			
			notifyProgress(ProgressListener.PROGRESS_CONFIGURATION_BACKUP_START_SEND_CONFIGURATION);
			// An unreachable server becomes NetworkErrorException, which start reports as code 10.
			if(NetworkUtils.isServerReachable() == false) 
				throw new NetworkErrorException("can't connect to server");
			
			JSONObject json = new JSONObject();
			try {
				json.put("version", config.getVersion());
				json.put("subtype", config.getSubType());
				// Base64 lets binary configuration travel as a JSON string; the restore task
				// decodes the same "stream" key.
				json.put("stream", new String(Base64Utils.encode(config.getData())));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Map<String,String> header = new HashMap<String, String>();
			header.put("url", targetURL); // 备份
			is = postRequest(url, header, json.toString().getBytes(),ConfigUtils.gzip);
			// Any nonzero getResult() after the post stops the method here, before the reply body
			// is read.
			if(getResult() != 0){
				throw new NetworkErrorException("Server Response Error"); 
			}
			
			try {
				retriever = new ResponseRetriever(StreamUtils.readFromStream(is,ConfigUtils.gzip));
			} catch (IOException e) {
				e.printStackTrace();
				// A failed read is reported as a network error, code 10 in start.
				throw new NetworkErrorException("can't read server response");
			}
			
			if(retriever != null && retriever.getResult() == BaseListenerResult.RESULT_CODE_OK){
				if (retriever.getResult() == BaseListenerResult.RESULT_CODE_OK)
					opStatus = true;
				else
					opStatus = false;				
				// Stored so that start's finally block copies the server code into stat.result.
				result = retriever.getResult();
				if( listener != null){
					// The listener learns the outcome here, before finally closes the connection.
					listener.onBackup(opStatus);
					if(opStatus == false) {
						listener.onError(retriever.getResult(), retriever.getData());
					}
				}
				QLog.log(TAG, "备份完成，状态是：" + (opStatus == true ? "成功" : "失败"));
				return opStatus;
			} else
			{
				// Non-OK server codes are handed to ProtocolTextHandler, which may throw one of
				// the declared exceptions for start to map.
				ProtocolTextHandler handler = new ProtocolTextHandler(retriever.getResult(), retriever.getData());				
				handler.handle();
			}
		}finally{
			closeConnection();
		}
		// Reached only when the handler returns without throwing.
		throw new NetworkErrorException("bad syncml data receive from server");
	}

	/**
	 * Always returns 0; the outcome is reported only through the listener, result and stat.
	 */
	@Override
	public int start() {
		try {
			super.start();
			notifyProgress(ProgressListener.PROGRESS_CONFIGURATION_BACKUP_START_PREPARE);			
			// Example: with the server unreachable, NetworkErrorException reaches the first catch,
			// notifyError(10, ...) sets result to 10, and finally records 10 in stat.result before
			// notifyFinish.
			startBackupConfiguraion();
		} catch (NetworkErrorException e) {
			e.printStackTrace();
			notifyError(10, "Network Error");
		} catch (UserCancelException e) {
			e.printStackTrace();
			notifyError(11, "User canceled this task");
		} catch( AuthorizeException e ){
			e.printStackTrace();
			notifyError(-1, "Invalid ticket");
		} catch(BadDataRequestException e) {
			e.printStackTrace();
			notifyError(-2, "Bad data");			
		} catch(BadRequestFormatException e) {
			e.printStackTrace();
			notifyError(-3, "Bad format");
		} catch(BadResponseFormatException e) {
			e.printStackTrace();
			notifyError(-6, "Bad response code:"+e.getCode()+" msg:"+e.getMessage());	
		} catch(CommonErrorException e) {
			e.printStackTrace();
			notifyError(e.getCode(), "CommonErrorException :" + e.getMessage());	
		} catch (Exception e) {
			e.printStackTrace();
			notifyError(-99, "unknown error");
		} finally {			
			// Runs after every catch, so stat.result holds either the server code or the last code
			// notifyError set.
			stat.result = result;
			QLog.log(TAG, "Configuration Backup Status :"+result);
			notifyFinish();
		}
		
		return 0;
	}

	@Override
	protected void notifyError(int errorCode, String errorMsg) {
		// Overwriting result lets start's finally record the error code instead of a stale value.
		result = errorCode;
		if (listener != null) {
			listener.onError(errorCode, errorMsg);
		}
	}

	/**
	 * Empty override: this four-argument progress callback does nothing for this task.
	 */
	@Override
	protected void notifyProgress(int step, String message, int percent,
			SyncableItem[] items) {
	}
	
	@Override
	public String hash() {
		// MD5 of the target URL followed by 301, e.g. target "abc" digests "abc301". The restore
		// task appends 401, so backup and restore of the same target hash differently.
		return MD5Utils.digest( targetURL + 301);
	}

	@Override
	protected void notifyFinish() {
		super.notifyFinish();
	}
	
	@Override
	protected void notifyCancel() {
		// Cancel only marks the task FINISHED; the listener is not called.
		status = TaskStatus.FINISHED;
	}
	
	@Override
	public int getProgressStatus() {
		return step;
	}

	@Override
	public String getStepDiscription(int step) {		
		// Maps the backup progress constants to their own names for logging; any other value gives
		// "UNKNOWN STEP".
		switch (step) {
		case ProgressListener.PROGRESS_CONFIGURATION_BACKUP_START_PREPARE:
			return "PROGRESS_CONFIGURATION_BACKUP_START_PREPARE";
		case ProgressListener.PROGRESS_CONFIGURATION_BACKUP_START_SEND_CONFIGURATION:
			return "PROGRESS_CONFIGURATION_BACKUP_START_SEND_CONFIGURATION";
		case ProgressListener.PROGRESS_CONFIGURATION_BACKUP_END_SEND_CONFIGURATION:
			return "PROGRESS_CONFIGURATION_BACKUP_END_SEND_CONFIGURATION";
		case ProgressListener.PROGRESS_CONFIGURATION_BACKUP_FINISH:
			return "PROGRESS_CONFIGURATION_BACKUP_FINISH";
		default:
			return "UNKNOWN STEP";
		}
	}
}
