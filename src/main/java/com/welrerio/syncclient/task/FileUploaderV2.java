/*
 * Uploads one file as a multipart POST and keeps the HTTP response open for the caller to read.
 * uploadFile builds a JSON description of the item and sends it together with the file's stream.
 * On success it stores the client, the response entity and the status code in fields, which
 * getResponseStream and getResponseCode then read. The stored client stays open until close or the
 * next successful upload shuts down its connection manager, so the response stream must be read
 * before either of those.
 */
package com.welrerio.syncclient.task;

import com.welrerio.syncclient.QLog;
import com.welrerio.syncclient.http.HttpUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploaderV2 implements Closeable {
	private static final String TAG = "FileUploader";
	/**
	 * Sent as the "url" header on every upload; the POST itself goes to the RequestURL argument of
	 * uploadFile.
	 */
	private String targetURL;
	private HttpEntity responseEntity;
	/**
	 * Client of the last upload that got a response, kept so its response entity stays readable;
	 * releaseClient sets it back to null.
	 */
	private HttpClient httpClient;
	/**
	 * Status of the last upload that got a response; an execute that fails leaves it unchanged.
	 */
	private int statusCode;

	public FileUploaderV2(String url) {
		this.targetURL = url;
	}

	public void uploadFile(String RequestURL, FileItem file) {

		QLog.log(TAG,"file to upload :" + file);
		// A JSONException stops filling this object, but the upload still goes ahead with whatever
		// keys were already added.
		JSONObject root = new JSONObject();
		try {
			root.put("name", file.getFileName());
			root.put("path", file.getFilePath());
			root.put("snapshot", file.snapshot());
			root.put("category", file.category());
			root.put("description", file.description());
			root.put("order", file.order());
			root.put("name", file.getFileName());
			Map<String, String> params = file.properties();
			// The properties object is added only for a non-empty map, so a null or empty map
			// leaves the key out.
			if (params != null && params.size() > 0) {
				JSONObject jprop = new JSONObject();
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					jprop.put(key, value);
				}
				root.put("properties", jprop);

			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpClient client = HttpUtils.getNewHttpClient();

		// Passing null as the boundary lets the entity generate one; UTF-8 is the charset for the
		// part headers.
		MultipartEntity entity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE, null,
				Charset.forName("UTF-8"));
		try {
			// The JSON metadata travels as a text part named "__x__protocol", added before the
			// file part.
			entity.addPart("__x__protocol",
					new StringBody(root.toString(), Charset.forName("UTF-8")));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		HttpRequestRetryHandler myRetryHandler = new HttpRequestRetryHandler() {

			// Allows at most two retries (execution counts 1 and 2) and never retries an unknown
			// host. After those checks it retries only requests that carry no entity, and the
			// multipart POST sent here encloses one, so for it the handler returns false.
			public boolean retryRequest(IOException exception,
					int executionCount, HttpContext context) {
				QLog.log("Retry", "retry :" + executionCount);
				if (executionCount >= 3) {
					// Do not retry if over max retry count
					return false;
				}
				if (exception instanceof UnknownHostException) {
					// Unknown host
					return false;
				}
				HttpRequest request = (HttpRequest) context
						.getAttribute("http.request");
				boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);
				if (idempotent) {
					// Retry if the request is considered idempotent
					return true;
				}
				return false;
			}

		};
		((AbstractHttpClient) client).setHttpRequestRetryHandler(myRetryHandler);
		// Both timeouts are in milliseconds, so each is 30 seconds.
		client.getParams().setParameter("http.socket.timeout", 30000);
		client.getParams().setParameter("http.connection.timeout", 30000);

		// The file part is named by the file's path and streams from getFileStream, so that stream
		// is read during execute.
		InputStreamBody streamBody = new InputStreamBody(
				file.getFileStream(), file.getContentType(), file.getFileName());
		entity.addPart(file.getFilePath(), streamBody);

		HttpPost httpPost = new HttpPost(RequestURL);
		httpPost.setEntity(entity);
		httpPost.addHeader("category", "file");
		httpPost.addHeader("url", this.targetURL);

		HttpResponse response = null;
		try {
			response = client.execute(httpPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// When a response arrives, the previous upload's client is shut down first, then this
		// client and its entity are kept for the reader. Without a response the new client is shut
		// down at once, and the fields from any earlier upload stay as they were.
		if (response != null) {
			releaseClient();
			httpClient = client;
			responseEntity = response.getEntity();
			statusCode = response.getStatusLine().getStatusCode();
		} else {
			client.getConnectionManager().shutdown();
		}

	}

	/**
	 * Returns null when no upload has produced an entity or when getContent fails; the stream
	 * works only while the stored client is still open.
	 */
	public InputStream getResponseStream() {
		if (responseEntity != null) {
			try {
				return responseEntity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public int getResponseCode() {
		return statusCode;
	}

	@Override
	public void close() throws IOException {
		releaseClient();
	}

	/**
	 * Shutting down the connection manager also ends the kept response stream; a second call does
	 * nothing because the field is cleared.
	 */
	private void releaseClient() {
		if (httpClient != null) {
			httpClient.getConnectionManager().shutdown();
			httpClient = null;
		}
	}
}
