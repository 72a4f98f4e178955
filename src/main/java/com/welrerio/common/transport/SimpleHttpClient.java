package com.welrerio.common.transport;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The one HTTP client that the account and contact-service requests share.
 */
public class SimpleHttpClient {
	private static final int TIMEOUT = 30 * 1000;
	private static HttpClient sClient;

	public static synchronized HttpClient get() {
		if (sClient == null) {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			sClient = new DefaultHttpClient(new PoolingClientConnectionManager(), params);
		}
		return sClient;
	}
}
