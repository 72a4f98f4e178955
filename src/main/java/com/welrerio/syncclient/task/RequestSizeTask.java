/*
 * Fetches a count from the server for a URL on an AsyncTask background thread and reports it to a
 * listener. doInBackground builds a signed GET URL, runs the request, reads the JSON envelope and
 * then the inner size response, and folds each outcome into a SizeToken. onPostExecute then hands
 * that token's code and size to the listener on the main thread. The checked failures are caught,
 * and each one becomes a result code with size -1.
 */
package com.welrerio.syncclient.task;

import android.os.AsyncTask;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.exception.NetworkErrorException;
import com.welrerio.syncclient.http.HttpRequestTaskV2;
import com.welrerio.syncclient.protocol.RequestHeaders;
import com.welrerio.syncclient.protocol.ResponseRetriever;
import com.welrerio.syncclient.utils.ConfigUtils;
import com.welrerio.syncclient.utils.NetworkUtils;
import com.welrerio.syncclient.utils.StreamUtils;
import com.welrerio.syncclient.utils.TicketUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestSizeTask extends AsyncTask<Integer, Integer, RequestSizeTask.SizeToken> {

	/**
	 * Carries the outcome from the background thread to the main thread; ex is set only when the
	 * server was unreachable.
	 */
	public static class SizeToken {
		public int code;
		public int size;
		public Exception ex;
	}

	private static final String TAG = "RequestListTask";
	private static final Integer EMPTY_INTEGER = null;
	private RequestSizeListener listener;
	/**
	 * Holds the return value of requestTask.start(); it is set to -1 at the start of each
	 * background run.
	 */
	private int result = 1;
	private String url;
	private String ticket;

	public static interface RequestSizeListener extends BaseListenerResult {
		public void onResponse(int code, int size, String description);
		public void onCancel();
	}

	public RequestSizeTask(String url, String ticket,
			RequestSizeListener listener) {
		super();
		this.url = url;
		this.ticket = ticket;
		this.listener = listener;
	}

	/**
	 * doInBackground ignores its parameters, so the null Integer passed here has no effect on the
	 * request.
	 */
	public void run() {
		execute(EMPTY_INTEGER);
	}

	@Override
	protected void onPostExecute(SizeToken token) {
		int code = token.code;
		int size = token.size;
		if (this.listener != null) {
			// The description is "success" only for code 0; every other code reads "failed".
			listener.onResponse(code, size, (code == 0) ? "success" : "failed");
		}
		super.onPostExecute(token);
	}

	/**
	 * A nonzero result reads the error body for the log and throws NetworkErrorException, which
	 * doInBackground maps to RESULT_CODE_NETWORK_ERROR.
	 */
	private InputStream getResponseInputStream(HttpRequestTaskV2 requestTask)
			throws NetworkErrorException {
		int responseCode = requestTask.getResult();
		if (responseCode == 0) {
			return requestTask.getResponseStream();
		} else {
			String errorMsg = null;
			try {
				errorMsg = readErrorStream(requestTask.getResponseStream());
				QLog.log(TAG, "Error :" + errorMsg);
			} catch (IOException e) {
				e.printStackTrace();
			}
			throw new NetworkErrorException("service error, ResponseCode="
					+ responseCode + ";ErrorMsg:" + errorMsg);
		}
	}

	private String readErrorStream(InputStream is) throws IOException {
		if (is != null) {
			return StreamUtils.readFromStream(is, ConfigUtils.gzip);
		}
		return null;
	}

	/**
	 * Null stays null; Java always supports UTF-8, so the fallback to the raw value is not reached
	 * in practice.
	 */
	private static String encode(String value) {
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	protected SizeToken doInBackground(Integer... params) {
		result = -1;
		SizeToken token = null;
		if (NetworkUtils.isServerReachable()) {
			StringBuilder strBuilder = new StringBuilder();
			String requestUrl = ConfigUtils.getServerRequestURL();
			strBuilder.append(requestUrl);

			// The values are URL encoded before they are appended.
			String encodedTicket = encode(ticket);
			strBuilder.append("?ticket=").append(encodedTicket);
			// Example query after the base URL:
			// ?ticket=T&code=2&url=U&appid=10&sign_method=md5&sign=S, with T and U URL-encoded.
			strBuilder.append("&code=").append(2);
			strBuilder.append("&url=").append(encode(url));

			// Only the names "code" and "url" go to the signature helper; ticket, appid and the
			// sign parameters are not in that list.
			List<String> parameterNames = new ArrayList<String>();
			parameterNames.add("code");
			parameterNames.add("url");
			String sign = TicketUtils.generateSignature(parameterNames);

			strBuilder.append("&appid=10");
			strBuilder.append("&sign_method=md5");
			strBuilder.append("&sign=" + sign);

			requestUrl = strBuilder.toString();

			// the ticket is a credential, keep it out of the log
			QLog.log(TAG, "URL:" + requestUrl.replace("?ticket=" + encodedTicket, "?ticket=***"));

			HttpRequestTaskV2 requestTask = HttpRequestTaskV2.newGetInstance(
					requestUrl, RequestHeaders.getDefaultHeaders(null));
			result = requestTask.start();

			// Any start result other than 0 gives RESULT_CODE_ERROR_UNKNOWN without reading a
			// body.
			if (requestTask != null && result == 0) {
				InputStream is = null;
				String jsonData = null;
				try {
					is = getResponseInputStream(requestTask);
					jsonData = StreamUtils.readFromStream(is,
							ConfigUtils.gzip);

					ResponseRetriever responseRetriever = new ResponseRetriever(
							jsonData);
					QLog.log(TAG, "ResponseRetriever :" + jsonData);
					// An OK envelope reads the size from the inner data. An invalid ticket is
					// passed through as is, and any other code becomes an unknown error; both of
					// these carry size -1.
					int code = responseRetriever.getResult();
					if (code == BaseListenerResult.RESULT_CODE_OK) {
						String data = responseRetriever.getData();
						RequestSizeResponse response = new RequestSizeResponse(
								data);
						int size = response.getSize();
						token = new SizeToken();
						token.code = BaseListenerResult.RESULT_CODE_OK;
						token.size = size;
						token.ex = null;
					} else if (code == BaseListenerResult.RESULT_CODE_INVALID_TICKET) {
						token = new SizeToken();
						token.code = BaseListenerResult.RESULT_CODE_INVALID_TICKET;
						token.size = -1;
					} else {
						token = new SizeToken();
						token.code = BaseListenerResult.RESULT_CODE_ERROR_UNKNOWN;
						token.size = -1;
					}
				} catch (NetworkErrorException e) {
					token = new SizeToken();
					token.code = BaseListenerResult.RESULT_CODE_NETWORK_ERROR;
					token.size = -1;
				} catch (IOException e) {
					token = new SizeToken();
					token.code = BaseListenerResult.RESULT_CODE_SERVER_FAILED;
					token.size = -1;
				} finally {
					try {
						requestTask.terminate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else {
				token = new SizeToken();
				token.code = BaseListenerResult.RESULT_CODE_ERROR_UNKNOWN;
				token.size = -1;
			}
		} else {
			token = new SizeToken();
			token.code = BaseListenerResult.RESULT_CODE_NETWORK_ERROR;
			token.size = -1;
			token.ex = new NetworkErrorException();
		}
		return token;
	}

}
