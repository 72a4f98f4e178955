/*
 * Runs one HTTP GET or POST as a Taskable. A factory method fixes the method, URL, headers and
 * optional body, and the constructor builds a client with a retry policy and 30-second timeouts.
 * start() then executes the request on the calling thread and maps the outcome to a
 * ServerConstants result code. The response stream, length, encoding and type are left in fields
 * for the caller to read after start() returns. terminate() may run on another thread: it sets the
 * cancelled flag that the retry handler checks and aborts whichever request object exists, which
 * is why those fields are volatile.
 */
package com.welrerio.syncclient.http;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.constant.ServerConstants;
import com.welrerio.syncclient.task.TaskStatus;
import com.welrerio.syncclient.task.Taskable;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class HttpRequestTaskV2 implements Taskable {
	private static final String TAG = "HttpRequestTaskV2";
	/**
	 * get and post are volatile because terminate() reads them from another thread to abort the
	 * running request. Only the one that matches method is ever assigned.
	 */
	volatile HttpGet get;
	volatile HttpPost post;
	/**
	 * Set by terminate(). The retry handler checks it before anything else, so a cancelled task
	 * stops retrying.
	 */
	volatile boolean cancelled = false;
	String method;

	byte[] body = null;

	DefaultHttpClient httpClient;

	/**
	 * Stays -1 until start() completes. After that it is 0 for HTTP 200, -9 for any other status,
	 * 10 for an IOException or 12 for a ClientProtocolException.
	 */
	int result = -1;

	/**
	 * Holds the HTTP status only when it is not 200; for example, a 404 gives result -9 and
	 * errorCode 404.
	 */
	private int errorCode;

	TaskStatus status;

	String url = null;

	Map<String, String> headers = null;

	int responseCode;

	long responseContentLength;

	String responseContentEncoding;

	String responseContentType;

	InputStream responseStream;

	private HttpRequestTaskV2(String method, String url, byte[] body,
			Map<String, String> headers) {
		super();
		this.method = method;
		this.url = url;
		this.body = body;
		this.status = TaskStatus.IDLE;
		this.headers = headers;
		init();
	}

	private void init() {
		httpClient = HttpUtils.getNewHttpClient();

		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			// The order of checks matters, because cancellation and the attempt cap override every
			// exception type. An unknown host is never retried, while a missing response, a
			// handshake failure or a timeout is. Anything else is retried only for requests that
			// cannot carry an entity, so a POST is not replayed.
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {

				QLog.log(TAG, "-----------> :( HttpRequestRetryHandler :"
						+ executionCount + " ex:" + executionCount);

				if (cancelled) {
					return false;
				}

				// Once three executions have been counted, the exception is passed on instead of
				// retried.
				if (executionCount >= 3) {

					return false;
				}
				if (exception instanceof UnknownHostException) {
					return false;
				}
				if (exception instanceof NoHttpResponseException) {
					return true;
				}
				if (exception instanceof SSLHandshakeException) {
					return true;
				}
				if (exception instanceof SocketTimeoutException) {
					return true;
				}
				HttpRequest request = (HttpRequest) context
						.getAttribute(ExecutionContext.HTTP_REQUEST);
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					return true;
				}

				return false;
			}

		};

		httpClient.setHttpRequestRetryHandler(myRetryHandler);

		// Both values are in milliseconds: 30 seconds for socket reads and 30 seconds to connect.
		httpClient.getParams().setParameter("http.socket.timeout", 30000);
		httpClient.getParams().setParameter("http.connection.timeout", 30000);

	}

	private void send() throws ClientProtocolException, IOException {
		HttpResponse response = sendRequest();
		// The entity can be null; in that case responseStream stays null and responseContentLength
		// stays 0.
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// The content stream is left open for the caller to read. The only place this class
			// closes it is terminate().
			this.responseStream = entity.getContent();
			this.responseContentLength = entity.getContentLength();
		}
		int status = response.getStatusLine().getStatusCode();
		if (status == HttpStatus.SC_OK) {
			result = ServerConstants.RESULT_CODE_OK;
		} else {
			result = ServerConstants.RESULT_CODE_SERVER_FAILED;
			errorCode = status;
		}
		Header tmp = entity != null ? entity.getContentEncoding() : null;
		if (tmp != null) {
			this.responseContentEncoding = tmp.getValue();
		}

		tmp = entity != null ? entity.getContentType() : null;
		if (tmp != null) {
			this.responseContentType = tmp.getValue();
		}
		QLog.log(TAG, "SendRequest result:" + result);
	}

	@SuppressWarnings("deprecation")
	private HttpResponse sendRequest() throws ClientProtocolException,
			IOException {
		HttpResponse response = null;
		if ("POST".equals(method)) {
			post = new HttpPost(url);
			// An empty array is treated like null, so no entity is attached.
			if (body != null && body.length > 0) {
				ByteArrayEntity byteArrayEntity = new ByteArrayEntity(body);
				post.setEntity(byteArrayEntity);
			}
			if (this.headers != null && this.headers.size() > 0) {
				for (Entry<String, String> entry : headers.entrySet()) {
					String name, value;
					name = entry.getKey();
					value = entry.getValue();
					post.addHeader(name, value);
				}
			}
			response = httpClient.execute(post);
		} else if ("GET".equals(method)) {

			get = new HttpGet(url);

			if (this.headers != null && this.headers.size() > 0) {
				for (Entry<String, String> entry : headers.entrySet()) {
					String name, value;
					name = entry.getKey();
					value = entry.getValue();
					get.addHeader(name, value);
				}
			}
			response = httpClient.execute(get);
		} else {
			// Any method string other than exactly "POST" or "GET" ends up here, and start() turns
			// it into result 12.
			throw new ClientProtocolException("Must be get or post");
		}
		return response;
	}

	@Override
	public void terminate() {
		cancelled = true;
		int i = 2;
		// Trace: i=2 passes the test and becomes 1, then a completed sleep drops it to 0, and 0>0
		// fails, so there is one pass. An interrupted sleep skips the extra decrement and allows a
		// second pass.
		while (i-- > 0) {
			if (responseStream != null) {
				StreamUtils.close(responseStream);
			}
			if (get != null) {
				get.abort();
			}
			if (post != null) {
				post.abort();
			}
			try {
				Thread.sleep(400);
				// a completed sleep counts as a second pass
				i--;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Marks the task FINISHED but leaves result as it was.
		status = TaskStatus.FINISHED;
	}

	@Override
	public int getResult() {
		return this.result;
	}

	@Override
	public int start() {
		// start() never sets FINISHED itself; it only returns the result code.
		this.status = TaskStatus.RUNNING;
		try {
			send();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			result = ServerConstants.RESULT_CODE_BAD_CLIENT_PROTOCOL;
		} catch (IOException e) {
			e.printStackTrace();
			result = ServerConstants.RESULT_CODE_NETWORK_ERROR;
		}
		return result;
	}

	/**
	 * The constructor is private, so these two factories are the only way to create a task; GET
	 * always gets a null body.
	 */
	public static HttpRequestTaskV2 newPostInstance(String url,
			Map<String, String> headers, byte[] body) {
		return new HttpRequestTaskV2("POST", url, body, headers);
	}

	public static HttpRequestTaskV2 newGetInstance(String url,
			Map<String, String> headers) {
		return new HttpRequestTaskV2("GET", url, null, headers);
	}

	@Override
	public TaskStatus getStatus() {
		return status;
	}

	@Override
	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public InputStream getResponseStream() {
		return responseStream;
	}

	/**
	 * This is 0 when the response had no entity, and negative when the entity reports an unknown
	 * length.
	 */
	public long getResponseContentLength() {
		return responseContentLength;
	}

	public String getResponseContentEncoding() {
		return responseContentEncoding;
	}

	public String getResponseContentType() {
		return responseContentType;
	}

	/**
	 * Meaningful only when getResult() is -9; otherwise it stays 0.
	 */
	public int getHttpErrorCode() {
		return this.errorCode;
	}
}
