/*
 * Fetches a stored configuration from the server by subtype and version and hands it to a
 * ConfigurationRestoreListener as a ConfigurationStream. start runs super.start, posts the prepare
 * step and calls startRestoreConfiguraion. That method builds the same signed, ticketed URL as the
 * backup task and posts a JSON body with only subtype and version. It then decodes the "stream"
 * field of an OK reply. As in the backup task, every exception becomes a code through notifyError,
 * and the finally block in start copies result into stat and calls notifyFinish.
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

public class ConfigurationRestoreTaskV2 extends AbstractTask {
	private static final String TAG = "ConfigurationRestoreTaskV2";
	
	/**
	 * May be null; every callback checks for null before calling it.
	 */
	private ConfigurationRestoreListener listener;
	/**
	 * Sent as the "url" header and used by hash().
	 */
	protected String targetURL;
	/**
	 * version and subType are the only fields of the request body; null values are passed to
	 * JSONObject.put as they are.
	 */
	private String version;
	private String subType;
	
	public ConfigurationRestoreTaskV2(SyncAccount account,ConfigurationRestoreListener listener,String targetURL, String subType, String version) {
		super(account);
		
		this.targetURL = targetURL;
		this.listener = listener;	
		this.subType = subType;
		this.version = version;
	}
	
	/**
	 * onRestore receives the decoded payload; onError receives the codes chosen in start or -6 for
	 * an unparseable OK reply.
	 */
	public interface ConfigurationRestoreListener{
		public void onRestore(ConfigurationStream config);
		public void onError(int errCode, String errorMessage);
	}

	/**
	 * On reply code 0 it returns after onRestore. If that reply's JSON cannot be parsed, it
	 * reports the error through notifyError and returns. Other codes go to ProtocolTextHandler. An
	 * IOException while reading becomes a NetworkErrorException.
	 */
	protected void startRestoreConfiguraion() throws UserCancelException, NetworkErrorException,
			AuthorizeException, BadDataRequestException, BadRequestFormatException,
			BadResponseFormatException, CommonErrorException {
		
		try {
			String url = account.appendTicket(ConfigUtils.getConfigurationRestoreURL());
			
			// As in backup, the signature covers an empty parameter list and is sent with appid 10
			// and sign_method=md5.
			String signature = TicketUtils.generateSignature(new ArrayList());
			StringBuilder sb = new StringBuilder(url);
			sb.append("&appid=10");
			sb.append("&sign_method=md5");
			sb.append("&sign=" + signature);
			url = sb.toString();
			// log the base URL only, the full URL carries the ticket and signature
			QLog.log(TAG, "URL:" + ConfigUtils.getConfigurationRestoreURL());
			notifyProgress(ProgressListener.PROGRESS_CONFIGURATION_RESTORE_START_SEND_REQUEST);
			// Checked before the request body is built; failure becomes code 10 in start.
			if (NetworkUtils.isServerReachable() == false)
				throw new NetworkErrorException("can't connect to server");

			JSONObject jreq = new JSONObject();
			try {
				jreq.put("subtype", subType);
				jreq.put("version", version);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Map<String,String> header = new HashMap<String, String>();
			header.put("url", targetURL); // 恢复
			// The stream is not closed here; the connection is released by closeConnection in
			// finally.
			InputStream is = postRequest(url, header, jreq.toString().getBytes(),ConfigUtils.gzip);
			// A nonzero getResult() after the post aborts before the body is read.
			if(getResult() != 0){
				throw new NetworkErrorException("Server Response Error"); 
			}
			
			// An IOException from this read is caught by the outer catch and rethrown as
			// NetworkErrorException, code 10.
			ResponseRetriever retriever = new ResponseRetriever(StreamUtils.readFromStream(is,ConfigUtils.gzip));
			
			if (retriever.getResult() == BaseListenerResult.RESULT_CODE_OK) {
				// Set before parsing; a malformed body is reported through notifyError.
				result = BaseListenerResult.RESULT_CODE_OK;
				try {
					JSONObject json = new JSONObject(retriever.getData()); 
					// optString returns an empty string for a missing key, so absent fields do not
					// throw; only a body that is not valid JSON reaches the catch.
					String rspVersion = json.optString("version");
					String rspSubType = json.optString("subtype");
					byte[] rspData = Base64Utils.decode(json.optString("stream"));
					if( listener != null){
						// Arguments go in constructor order: data, subtype, version. For example,
						// version "2" and subtype "x" become ConfigurationStream(bytes, "x", "2").
						listener.onRestore(new ConfigurationStream(rspData,rspSubType,rspVersion));
					}
					return;
				} catch (JSONException e) {
					e.printStackTrace();
					// notifyError replaces the OK result with -6, and start then records -6 in
					// stat.result.
					notifyError(-6, "Bad response format");
					return;
				}
			}
			// Reached for any non-OK reply code. If handle() returns without throwing, the method
			// simply returns and result keeps its earlier value.
			ProtocolTextHandler handler = new ProtocolTextHandler(retriever.getResult(),retriever.getData());
			handler.handle();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetworkErrorException("Server Response Error");
		} finally {
			// Runs on the return paths as well as on exceptions.
			closeConnection();
		}
	}
	
	@Override
	public int start() {
		try {
			super.start();
			notifyProgress(ProgressListener.PROGRESS_CONFIGURATION_RESTORE_START_PREPARE);			
			// The task ends when this returns; success is signalled only through onRestore.
			startRestoreConfiguraion();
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
			// Both response exceptions report their code and message. BadResponseFormatException
			// is always reported as -6, while CommonErrorException passes its own code through.
			notifyError(-6, "Bad response error code :"+e.getCode()+"msg "+e.getMessage());	
		} catch(CommonErrorException e) {
			e.printStackTrace();
			notifyError(e.getCode(), "Bad response error code :"+e.getCode()+"msg "+e.getMessage());	
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception not listed, including runtime ones, becomes -99.
			notifyError(-99, "unknown error");
		} finally {			
			// Records the final code whether the run succeeded or failed.
			stat.result = result;
			QLog.log(TAG, "Configuration Restore Status :"+result);
			notifyFinish();
		}
		
		return 0;
	}

	@Override
	public String hash() {
		// The suffix 401 keeps restore hashes apart from backup hashes (301) for the same target
		// URL.
		return MD5Utils.digest( targetURL + 401);
	}
	
	@Override
	public int getProgressStatus() {
		return step;
	}

	@Override
	public String getStepDiscription(int step) {		
		// Unknown step values return "UNKNOWN STEP".
		switch (step) {
		case ProgressListener.PROGRESS_CONFIGURATION_RESTORE_START_PREPARE:
			return "PROGRESS_CONFIGURATION_RESTORE_START_PREPARE";
		case ProgressListener.PROGRESS_CONFIGURATION_RESTORE_START_SEND_REQUEST:
			return "PROGRESS_CONFIGURATION_RESTORE_START_SEND_REQUEST";
		case ProgressListener.PROGRESS_CONFIGURATION_RESTORE_RECEIVING_CONFIGURATION:
			return "PROGRESS_CONFIGURATION_RESTORE_RECEIVING_CONFIGURATION";
		case ProgressListener.PROGRESS_CONFIGURATION_RESTORE_FINISH:
			return "PROGRESS_CONFIGURATION_RESTORE_FINISH";
		default:
			return "UNKNOWN STEP";
		}
	}

		
	@Override
	protected void notifyError(int errorCode, String errorMsg) {
		// Stored so that start's finally copies the error into stat.result.
		result = errorCode;
		if (listener != null) {
			listener.onError(errorCode, errorMsg);
		}
	}
	
	/**
	 * Empty override: the detailed progress callback is ignored by this task.
	 */
	@Override
	protected void notifyProgress(int step, String message, int percent, SyncableItem[] items) {		
	}

	@Override
	protected void notifyFinish() {
		super.notifyFinish();
	}

	/**
	 * Cancel does nothing here; unlike the backup task, the status is left unchanged.
	 */
	@Override
	protected void notifyCancel() {
	}
}
