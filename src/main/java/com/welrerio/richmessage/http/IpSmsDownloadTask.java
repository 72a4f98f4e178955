/*
 * Downloads a message's attachment on a background thread, saves it under a hidden directory on
 * external storage and writes its MIME type and file URI into the message row. execute() returns
 * at once, and a null URI or URL makes it do nothing. The thread builds a file name, gets a path
 * from getIpSmsSavePath, fetches the file with ImTransportUtils.HttpGetFile, then updates the
 * row's subject column, refreshes the new-message indicator and records an analytics event.
 * Failures are only logged and nothing is reported back to the caller.
 */
package com.welrerio.richmessage.http;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.xmessage.ImTransportUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class IpSmsDownloadTask {
    
    private static final String TAG = "IpSmsDownloadTask";
    
    /**
     * Resolved relative to the external storage root.
     */
    private static final String IP_SMS_FILE_SAVE_PATH = ".com.welrerio.richmessage/.rec";
    
    private Context mContext;
    private Uri mUri;
    private String mBody;
    
    public IpSmsDownloadTask(Context context, Uri uri, String body) {
        mContext = context;
        mUri = uri;
        mBody = body;
    }
    
    public void execute(final String url) {
        if (mUri == null || url == null) return;
        
        new Thread(new Runnable() {
            public void run() {
                int dotIndex = url.lastIndexOf(".");
                String extension = dotIndex < 0 ? "" : url.substring(dotIndex);
                String fileName = String.valueOf(System.currentTimeMillis()) + extension;
                try {
                    String savePath = getIpSmsSavePath(fileName);
                    if (!TextUtils.isEmpty(savePath)) {
                        boolean success = ImTransportUtils.HttpGetFile(url, savePath);
                        // A failed download leaves the message row untouched.
                        if (success) {
		                    ContentValues values = new ContentValues(1);
		                    JSONObject jsonObject = new JSONObject();
		                    try {
		                        String mimetype;
		                        // Walkie-talkie messages are always labelled "audio/ptt" rather
		                        // than having their type detected from the file.
		                        if (MessageUtils.isIpSmsWalkieTalkieMessage(mBody)) {
		                            mimetype = "audio/ptt";
		                        } else {
		                            mimetype = MessageUtils.getRealMimeType(mContext, savePath);
		                        }
		                        jsonObject.put("mimetype", mimetype);
		                        jsonObject.put("file_uri", "file://" + savePath);
		                        values.put("subject", jsonObject.toString());
                                mContext.getContentResolver().update(mUri, values,
                                        null, null);
		                        MessagingNotification.updateNewMessageIndicator(mContext, true);
		                        MobclickAgent.onEvent(mContext, "download ip sms");
		                    } catch (JSONException e) {
		                        Log.e(TAG, "create ip subject json error");
		                    }
		                }
		            }
                } catch (IOException e) {
                    // Reached when storage is not writable or the directory cannot be made, and
                    // nothing is downloaded in that case.
                    Log.e(TAG, "Can not get ip sms save path");
                }
            }
        }).start();
    }
    
    /**
     * Returns the absolute path for fileName inside the save directory, creating the directory and
     * any missing parents first. Throws IOException if external storage cannot be written or the
     * directory cannot be created.
     */
    private String getIpSmsSavePath(String fileName) throws IOException {
        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            String path = root.getPath();
            File dir = new File(path + "/" + IP_SMS_FILE_SAVE_PATH);
            if (dir.exists() || dir.mkdirs()) {
                return dir.getAbsolutePath() + "/" + fileName;
            } else {
                throw new IOException("Failed to create directory :" + dir.getPath());
            }
        }
        throw new IOException("sdcard can not be writed");    
    }

}
