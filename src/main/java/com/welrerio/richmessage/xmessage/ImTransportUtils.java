/*
 * Inserts outgoing IM text and file rows into a content provider, downloads a remote file to
 * external storage over HTTP GET, POSTs to a URL to notify a server, resets in-progress IM rows in
 * bulk, and tests a capability bit. All methods are static and share no state. Each provider write
 * builds its own ContentValues and hands it to the given Context's resolver. The network methods
 * open and release their own connections on every call.
 */
package com.welrerio.richmessage.xmessage;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.notification.LinxSettings;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.syncclient.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImTransportUtils {
	private static final String TAG = "ImTransportUtils";
	
	/**
	 * Builds a row with address, body, read = 1 and the current time, adding mimetype "text/map"
	 * only when a non-null type passes ContentType.isMapType; returns the Uri the resolver gives
	 * for the new row.
	 */
	public static Uri addImSendTextUri(Context con, Uri uri, String message, String sendTo, String type) {
		ContentValues values = new ContentValues(5);
		values.put("address", sendTo);
		values.put("body", message);
		values.put("read", 1);
		if (type != null) {
			if(ContentType.isMapType(type)) {
				values.put("mimetype", "text/map");
			}
		}
		values.put("date", System.currentTimeMillis());
		return con.getContentResolver().insert(uri, values);
	}

	public static Uri addImSendFileUri(Context con, Uri uri, String sendTo, String filePath, String appMimeType) {
		ContentValues values = new ContentValues(5);
		values.put("address", sendTo);
		values.put("date", System.currentTimeMillis());
		values.put("type", 6);
		values.put("file_uri", "file://" + filePath);
		values.put("mimetype", appMimeType);
		return con.getContentResolver().insert(uri, values);
	}

	/**
	 * Returns false without touching the network unless external storage is mounted; otherwise
	 * makes sure the default download folder and the target's parent exist, and removes any old
	 * file at the target path so the body is written from scratch.
	 */
	public static boolean HttpGetFile(String httpArg, String filePathName) {
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		final String urlStr = httpArg;

		// create a SD card empty file and directory
		File creatfile = new File(LinxSettings.DEFAULT_DOWNLOAD_PATH);
		try {
			creatfile.mkdirs();
		} catch (Exception e) {
			e.printStackTrace();
		}

		File file = new File(filePathName);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		if (file.exists()) {
			try {
				file.delete();
			} catch (Exception e) {
				Log.v("fileTransferRequest", "delete:fail");
			}
		}

		InputStream inStream = null;
		FileOutputStream fileStream = null;
		DefaultHttpClient httpClient = null;

		try {
			HttpGet httpGet = new HttpGet(urlStr);
			httpClient = new DefaultHttpClient();
			HttpResponse httpResp = httpClient.execute(httpGet);
			int nResponse = httpResp.getStatusLine().getStatusCode();
			// Only a 200 status copies the body, in 8 KB chunks until read returns -1; any other
			// status or any exception yields false, and the finally block closes both streams and
			// shuts down the client's connection manager in every case.
			if (HttpURLConnection.HTTP_OK == nResponse) {
				inStream = httpResp.getEntity().getContent();
				fileStream = new FileOutputStream(filePathName);
				int count = -1;
				byte buf[] = new byte[8192];
				while (true) {
					count = inStream.read(buf);
					if (count == -1)
						break;
					fileStream.write(buf, 0, count);
				}
				fileStream.close();
				inStream.close();
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			StreamUtils.close(fileStream);
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
			StreamUtils.close(inStream);
		}
	}
	
	/**
	 * Null or empty URLs give false, and every exception from the request, including the
	 * RuntimeException raised for a connect timeout, is turned into false.
	 */
	public static boolean deleteHttpFile(String httpUrl) {
		if (!TextUtils.isEmpty(httpUrl)) {
			try {
				return deleteDownloadFile(httpUrl);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Sends a bodiless POST with 50-second connect and read timeouts, reads and discards the whole
	 * response, and returns true whenever nothing throws, whatever response code comes back.
	 */
	public static boolean deleteDownloadFile(String deletefileurl)
			throws Exception {
		
		Log.d(TAG, "DeleteDownloadFile:" + deletefileurl);
		
		HttpURLConnection httpconnection;
		httpconnection = initdeletefileConnection(new URL(deletefileurl));
		try {
			httpconnection.connect();
		} catch (SocketTimeoutException e) {
			throw new RuntimeException();
		}
		
		InputStream in = null;
		try {
			in = httpconnection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b = in.read();
			while (b != -1) {
				out.write(b);
				b = in.read();
			}
			out.close();
			in.close();
			httpconnection.getResponseCode();
		} finally {
			StreamUtils.close(in);
			httpconnection.disconnect();
		}
		return true;
	}
	private static HttpURLConnection initdeletefileConnection(URL deletefileurl) throws Exception {
		HttpURLConnection httpconnection;
		httpconnection = (HttpURLConnection) deletefileurl.openConnection();
		httpconnection.setDoOutput(true);
		httpconnection.setDoInput(true);
		httpconnection.setUseCaches(false);
		httpconnection.setRequestMethod("POST");
		httpconnection.setConnectTimeout(50000);
		httpconnection.setReadTimeout(50000);
		return httpconnection;
	}
	
	/**
	 * Moves outbox rows from type 4 to 5 and inbox rows from sr_stat 132 to 133, returning the sum
	 * of both update counts; for example, 2 outbox rows plus 3 inbox rows returns 5.
	 */
	public static int resetIMState(Context context) {
        ContentValues values = new ContentValues();
        values.put("type", 5);
        int count = context.getContentResolver().update(TelephonyConstant.IM.Outbox.CONTENT_URI,
                values, "type = 4", null);
        values.clear();
        values.put("sr_stat", 133);
        count += context.getContentResolver().update(TelephonyConstant.IM.Inbox.CONTENT_URI, values,
                "sr_stat = 132", null);
        return count;
    }
	
	/**
	 * True only when bit 0x1000 is set: 0x1003 passes, 0x0FFF does not.
	 */
	public static boolean isxMessageOnline(int capability) {
		return (capability & XmessageReceiver.IM_CAPABILITY_IDENTIFY) == XmessageReceiver.IM_CAPABILITY_IDENTIFY;
	}
	
}
