/*
 * Probes the server by sending one GET to the status URL and reports whether it answered 200. A
 * client from HttpUtils.getNewHttpClient is given a custom retry policy and timeouts, a response
 * handler turns the status code into a Boolean, and the connection manager is shut down once the
 * request finishes. An exception, including a request that still fails after its retries, yields
 * false instead of propagating.
 */
package com.welrerio.syncclient.utils;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.http.HttpUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";
    /** 
     * Checks whether the status URL of the server answers with HTTP 200.
     *  
     */
    public static boolean isServerReachable() {
        QLog.log(TAG, "check isServerReachable : " + ConfigUtils.getStatusURL());

        boolean result = false;
        try {
            final DefaultHttpClient httpclient = HttpUtils.getNewHttpClient();
            HttpGet httpget = new HttpGet(ConfigUtils.getStatusURL());

            HttpRequestRetryHandler myRetryHandler =
                    new HttpRequestRetryHandler() {
                        @Override
                        public boolean retryRequest(IOException exception,
                                int executionCount,
                                HttpContext context) {
                            boolean result = false;

                            exception.printStackTrace();

                            // executionCount is 1 after the first failure, so with
                            // MAX_HTTP_RETRY_TIMES at 3 the failures at counts 1 and 2 are retried
                            // and the request is sent at most three times.
                            if (executionCount >= ConfigUtils.MAX_HTTP_RETRY_TIMES) {
                                // Do not retry if over max retry count
                                return false;
                            }
                            // A failed name lookup would fail again on every attempt, so retrying
                            // only adds delay.
                            if (exception instanceof UnknownHostException) {
                                // Unknown host
                                return false;
                            }
                            if (exception instanceof NoHttpResponseException) {
                                // Retry if the server dropped connection on us
                                return true;
                            }
                            if (exception instanceof SSLHandshakeException) {
                                // SSL handshake exception
                                return false;
                            }
                            // For any other I/O error, retry only requests without a body; the GET
                            // sent here has no entity, so it is retried until the count limit.
                            HttpRequest request = (HttpRequest) context.getAttribute(
                                    ExecutionContext.HTTP_REQUEST);
                            boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

                            if (idempotent) {
                                // Retry if the request is considered idempotent
                                result = true;
                            }

                            return result;
                        }
                    };
            httpclient.setHttpRequestRetryHandler(myRetryHandler);

            // SO_TIMEOUT limits waiting for data to 10 seconds and CONNECTION_TIMEOUT limits
            // opening the connection to 30 seconds; both values are in milliseconds.
            httpclient.getParams()
                    .setParameter(
                            CoreConnectionPNames.SO_TIMEOUT,
                            10000);
            httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
                            30000);

            ResponseHandler<Boolean> responseHandler = new ResponseHandler<Boolean>() {
                @Override
                public Boolean handleResponse(HttpResponse response)
                        throws ClientProtocolException, IOException {

                    // Both branches consume the entity so the connection is released before
                    // shutdown; any other status, even another 2xx code, gives false.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        response.getEntity().consumeContent();
                        return true;
                    } else {
                        response.getEntity().consumeContent();
                        return false;
                    }
                }
            };

            try {
                result = httpclient.execute(httpget, responseHandler);
            } finally {
                // Runs in finally so the client's connections are released even when execute
                // throws; that exception then reaches the outer catch.
                httpclient.getConnectionManager().shutdown();
            }
            if (result) {
                QLog.log(TAG, "isServerReachable :YES");
            } else {

                QLog.log(TAG, "isServerReachable :NO....");
            }

        } catch (Exception ex) {
            // Catching Exception keeps any exception from leaving the method, so a failure reads
            // as unreachable.
            ex.printStackTrace();
            return false;
        }

        return result;
    }
}
