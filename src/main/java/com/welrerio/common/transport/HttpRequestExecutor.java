package com.welrerio.common.transport;

import android.content.Context;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Base of the clients of the REST servers: a request is built on the server's host with
 * HttpRequestBuilder, run by doRequest, and its body read by asString.
 */
public abstract class HttpRequestExecutor {
	protected final Context mContext;
	private final HttpClient mHttpClient;

	public HttpRequestExecutor(Context context, HttpClient httpClient) {
		mContext = context;
		mHttpClient = httpClient;
	}

	/**
	 * The server's address, ending with "/".
	 */
	protected abstract String getHostServer();

	public HttpResponse doRequest(HttpUriRequest request) throws IOException {
		return mHttpClient.execute(request);
	}

	/**
	 * The body as text; an answer other than 2xx is an IOException.
	 */
	public String asString(HttpResponse response) throws IOException {
		int status = response.getStatusLine().getStatusCode();
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		if (status / 100 != 2) {
			throw new IOException("HTTP " + status + " " + body);
		}
		return body;
	}

	/**
	 * Runs the call on a worker thread and hands its result, or its error, to the callback there.
	 */
	protected <T> void runAsync(final java.util.concurrent.Callable<T> call, final OnResultCallback<T> callback) {
		new Thread() {
			@Override
			public void run() {
				T result = null;
				Exception error = null;
				try {
					result = call.call();
				} catch (Exception e) {
					error = e;
				}
				if (callback != null) {
					callback.onResult(result, error);
				}
			}
		}.start();
	}

	public interface OnResultCallback<T> {
		void onResult(T result, Exception e);
	}

	/**
	 * GET sends the parameters in the query, POST as a form.
	 */
	public class HttpRequestBuilder {
		private final String mMethod;
		private final String mPath;
		private final List<NameValuePair> mParams = new ArrayList<NameValuePair>();

		public HttpRequestBuilder(String method, String path) {
			mMethod = method;
			mPath = path;
		}

		public HttpRequestBuilder parameter(String name, String value) {
			mParams.add(new BasicNameValuePair(name, value));
			return this;
		}

		public HttpUriRequest create() {
			String url = getHostServer() + mPath;
			if ("POST".equals(mMethod)) {
				HttpPost post = new HttpPost(url);
				try {
					post.setEntity(new UrlEncodedFormEntity(mParams, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
				return post;
			}
			return new HttpGet(mParams.isEmpty() ? url : url + "?" + URLEncodedUtils.format(mParams, "UTF-8"));
		}
	}
}
