package com.welrerio.syncclient.http;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A new client for each request, so that each task sets its own retry handler and timeouts.
 */
public class HttpUtils {

	public static DefaultHttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}
