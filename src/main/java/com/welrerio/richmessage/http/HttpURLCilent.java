/*
 * Sends a multipart/form-data request built from text fields and files, then reads the whole
 * response and parses it as a JSON object. The constructor only stores the method, URL and both
 * maps. request() opens the connection, writes every text field, then every file part, closes the
 * body with the final boundary and reads the reply. The connection is kept in a field so
 * asJSONObject can disconnect it once the body has been read, and each request() call replaces it.
 */
package com.welrerio.richmessage.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class HttpURLCilent {

	public static String METHOD_POST = "POST";
	public static String METHOD_GET = "GET";

	private String mMethod;
	private String mUrl;

	/**
	 * Must not be null, since request() iterates it without a check.
	 */
	private HashMap<String, String> mParams;

	/**
	 * May be null, in which case no file parts are written.
	 */
	private HashMap<String, File> mFileMap;

	private HttpURLConnection mHttpURLConnection;

	public HttpURLCilent(String method, String url,
			HashMap<String, String> params,
			HashMap<String, File> fileMap) {
		mMethod = method;
		mUrl = url;
		mParams = params;
		mFileMap = fileMap;

	}

	public JSONObject request() throws Exception {
		URL url = new URL(mUrl);
		OutputStream os = null;
		try {
			mHttpURLConnection = (HttpURLConnection) url.openConnection();
			mHttpURLConnection.setDoInput(true);
			mHttpURLConnection.setRequestMethod(mMethod);
			// The current time in milliseconds makes the boundary differ between calls.
			String boundary = "----Rich-Message-upload" + System.currentTimeMillis();
			mHttpURLConnection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			mHttpURLConnection.setRequestProperty("Transfer-Encoding",
					"chunked");
			// Inside the body each part starts with the boundary plus two leading hyphens, while
			// the header carries it without them.
			boundary = "--" + boundary;

			mHttpURLConnection.setDoOutput(true);
			os = mHttpURLConnection.getOutputStream();
			DataOutputStream out = new DataOutputStream(os);

			// One 4 KB buffer is reused for every file copied below.
			byte[] tmpBuffer = new byte[4096];
			for (Iterator<Map.Entry<String, String>> iter = mParams.entrySet()
					.iterator(); iter.hasNext();) {
				Map.Entry<String, String> entry = iter.next();
				String name = entry.getKey();
				String value = entry.getValue();
		        out.writeBytes(boundary + "\r\n");
		        out.writeBytes("Content-Disposition: form-data; name=\""
						+ name + "\"\r\n");
		        out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
		        // The value is written as UTF-8 bytes to match the declared charset, because
		        // writeBytes would keep only the low byte of each char.
		        out.write(value.getBytes("UTF-8"));
				out.writeBytes("\r\n");
			}

			if (mFileMap != null) {
				for (Iterator<Map.Entry<String, File>> iter = mFileMap.entrySet()
						.iterator(); iter.hasNext();) {
					Map.Entry<String, File> entry = iter.next();
					String name = entry.getKey();
					File file = entry.getValue();
		            out.writeBytes(boundary + "\r\n");
		            out.writeBytes("Content-Disposition: form-data; name=\""
							+ name + "\"; filename=\"" + file.getName() + "\"\r\n");
		            out.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
					BufferedInputStream bufferedInputStream = new BufferedInputStream(
							new FileInputStream(file));
					try {
						int readSize = 0;
						// The file is copied in chunks of up to 4096 bytes until read returns -1.
						while ((readSize = bufferedInputStream.read(tmpBuffer)) != -1) {
			                out.write(tmpBuffer, 0, readSize);
						}
					} finally {
						// Closes the file even when the copy throws.
						bufferedInputStream.close();
					}
		            out.writeBytes("\r\n");
				}
			}

			tmpBuffer = null;

			// The boundary followed by "--" marks the end of the multipart body.
			out.writeBytes(boundary + "--" + "\r\n");
	        out.writeBytes("\r\n");

		} finally {
			// Closing the output stream completes the request body, and a close error is only
			// printed, so reading the response is still attempted.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		InputStream is;
		try {
			is = mHttpURLConnection.getInputStream();
		} catch (Exception e) {
			mHttpURLConnection.disconnect();
			throw e;
		}
		
        if (null != is) {
            String contentEncoding = mHttpURLConnection.getContentEncoding();
            // Only a content encoding of exactly "gzip" is unwrapped; any other encoding is read
            // as is.
            if ("gzip".equals(contentEncoding)) {
                is = new GZIPInputStream(is);
            }
        }
		return asJSONObject(is);
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and closes it before returning the collected
	 * bytes.
	 */
	private static byte[] readStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			bout.write(buffer, 0, len);
		}
		bout.close();
		inputStream.close();

		return bout.toByteArray();
	}

	private final JSONObject asJSONObject(InputStream is) throws Exception {
		// The bytes are decoded with the platform default charset.
		String data = new String(readStream(is));
		mHttpURLConnection.disconnect();
		// Throws JSONException when the body is not a JSON object.
		return new JSONObject(data);
	}

}
