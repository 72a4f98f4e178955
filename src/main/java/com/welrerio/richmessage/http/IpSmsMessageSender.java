/*
 * Shares a media file by text message: the file is uploaded to a configuration server and an SMS
 * carrying a download link is sent to each recipient. The work runs on a background thread started
 * by sendMessage, one recipient at a time. For each recipient a local SMS row is prepared, the
 * file is uploaded with a signed POST, the link is fetched back by GET under the same config_key,
 * and the text is handed to SmsMessageSender. Failures mark the row failed and post a toast
 * through mHandler. mUri and mThreadId are shared state that this loop rewrites as it goes.
 */
package com.welrerio.richmessage.http;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.ContentType;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessageSender;
import com.welrerio.richmessage.transaction.SmsMessageSender;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.util.android.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class IpSmsMessageSender implements MessageSender {
   
    private static final String TAG = "IpSmsMessageSender";
    
    protected final Context mContext;
    /**
     * Row of the message being sent; replaced by each newly inserted row, so after the loop it
     * points at the last recipient's row.
     */
    protected Uri mUri;
    /**
     * Conversation id; insertIpSmsTable overwrites it when it was zero or negative.
     */
    protected long mThreadId;
    protected final String[] mDests;
    protected String mMsgText;
    protected String mMediaFilePath;
    protected String mInfoFilePath;
    protected String mMimeType;
    
    /** The configuration server; the setting configuration.server.url points it elsewhere. */
    private final String SERVER_URL = System.getProperty("configuration.server.url",
            "http://api.configuration.example/v2/configuration/");
    /**
     * Both endpoints are built from SERVER_URL when the instance is created, so the property must
     * be set before construction.
     */
    private final String GET_URL = SERVER_URL + "get/internal";
    private final String UPLOAD_URL = SERVER_URL + "upload/internal";
    private static final String APP_SECRET_RICH_MESSAGE = "APP_SECRET_PLACEHOLDER";
    /**
     * Message codes for mHandler, sent from the worker thread so the toast is shown on the
     * handler's thread.
     */
    private static final int HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR = 0;
    private static final int HANDLER_NOTIFY_NETWROK_ERROR = 1;
    /**
     * The _CH and _EN pairs are picked by MessageUtils.isChineseEnv(); the file markers are placed
     * before the share prefix in the outgoing text.
     */
    public static final String IP_SMS_PREFIX_CH = " 来自示例消息的分享文件 ";
	public static final String IP_SMS_PREFIX_EN = " Share file from Rich-Message ";
	public static final String IP_IMAGE_FILE_CH = "/*图片*/";
	public static final String IP_IMAGE_FILE_EN = "/*Image*/";
	public static final String IP_AUDIO_FILE_CH = "/*音频*/";
	public static final String IP_AUDIO_FILE_EN = "/*Audio*/";
	public static final String IP_VIDEO_FILE_CH = "/*视频*/";
	public static final String IP_VIDEO_FILE_EN = "/*Video*/";
	public static final String IP_VCARD_FILE_CH = "/*名片*/";
	public static final String IP_VCARD_FILE_EN = "/*Vcard*/";
	public static final String IP_MAP_FILE_CH = "/*地图*/";
	public static final String IP_MAP_FILE_EN = "/*Map*/";
	public static final String IP_WALKIE_TALKIE_FILE_CH = "/*语音*/"; 
    public static final String IP_WALKIE_TALKIE_FILE_EN = "/*Walkie talkie*/"; 
	/**
	 * Placeholder body stored in a freshly inserted row until the real text is sent.
	 */
	public static final String IP_SMS_TMP_TEXT_CH = "这是一条失败的IP短信";
	public static final String IP_SMS_TMP_TEXT_EN = "It is a failed ip sms message";
    
    /**
     * Rebuilds a sender from an existing SMS row, for example to resend it; the subject column
     * holds the JSON with mimetype and file_uri that sendMessage writes.
     */
    public IpSmsMessageSender(Context context, Uri uri, Cursor cursor) {
        mContext = context;
        mUri = uri;
        String address = null;
        String subject = null;
        JSONObject json = null;
        
        // The row is read only when the cursor has exactly one row; otherwise the fields stay
        // unset and mDests holds a single null address.
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1) {
            mThreadId = cursor.getLong(cursor.getColumnIndexOrThrow("thread_id")); 
            subject = cursor.getString(cursor.getColumnIndexOrThrow("subject"));
            address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
            if (!TextUtils.isEmpty(subject)) {
                try {
                    json = new JSONObject(subject);
                    mMimeType = json.optString("mimetype");
                    mMediaFilePath = json.optString("file_uri");
                    if(mMediaFilePath.startsWith("file://")) {
                        mMediaFilePath = mMediaFilePath.substring(7); 
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "Not ip sms message");
                }
            }
        }
        
        // This constructor always yields exactly one recipient.
        mDests = new String[] {address};
    }
    
    /**
     * Starts a new send with no existing row; mUri stays null, so the first recipient gets a new
     * row.
     */
    public IpSmsMessageSender(Context context, String[] dests, String body,
            String contentType, String filePath, String infoFilePath,
            long threadId) {
        mContext = context;
        mDests = dests;
        mMsgText = body;
        mMimeType = contentType;
        mMediaFilePath = filePath;       
        mInfoFilePath = infoFilePath;
        mThreadId = threadId;
    }

    @Override
    public boolean sendMessage(final long token) throws MmsException {
        // Network I/O runs off the caller's thread; the caller learns of failures only through row
        // status and toasts.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < mDests.length; i++) {
                    // The info file is deleted at the start of every recipient's pass, before
                    // anything is uploaded.
                    if (mInfoFilePath != null) {
                        File fileToDelete = null;
                        fileToDelete = new File(mInfoFilePath);
                        if (fileToDelete != null && fileToDelete.exists()) {
                            fileToDelete.delete();
                        }
                    }
                    // Without a media file nothing can be uploaded, so the loop stops for this and
                    // all later recipients.
                    if(mMediaFilePath  == null) {
                    	Log.e(TAG, "filePath is null"); 
                    	break;
                    }
                    if(mDests[i] == null) {
                    	Log.e(TAG, "address is null");
                    }
                    String[] address = new String[] {mDests[i]};
                    JSONObject json = new JSONObject();
                    try {
                        json.put("mimetype", mMimeType);
                        json.put("file_uri", "file://" + mMediaFilePath);
                    } catch (JSONException e1) {
                        Log.e(TAG, "create ip sms subject error" + e1.getMessage());
                    }
                    // The first recipient reuses a row passed in through the constructor; every
                    // other recipient gets its own new row.
                    if (mUri ==null || i > 0) {
                        mUri = insertIpSmsTable(mThreadId, address, json.toString());
                    } else {
                        markIpSmsSending(mUri);
                    }
                    // With no network the row is marked failed and the remaining recipients are
                    // skipped.
                    if (!MessageUtils.isNetworkAvl(mContext)) {
                    	mHandler.removeMessages(HANDLER_NOTIFY_NETWROK_ERROR);
                        mHandler.sendEmptyMessage(HANDLER_NOTIFY_NETWROK_ERROR);
                        markIpSmsFailed(mUri);
                        break;
                    }
                    HttpURLCilent httpUrlCilent;
                    File file = new File(mMediaFilePath);
                    HashMap<String, File> fileParams = new HashMap<String, File>();
                    fileParams.put("file", file);
                    // The current time in milliseconds is used as the config_key and links the
                    // upload to the GET that follows.
                    String configKey = String.valueOf(System
                            .currentTimeMillis());
                    HashMap<String, String> Params = new HashMap<String, String>();
                    Params.put("id", "1000");
                    Params.put("config_key", configKey);
                    Params.put("sign_method", "md5");
                    // The signature is computed before sign is added, so sign is not among the
                    // signed names.
                    String signature = generateSignature(Params, fileParams);
                    Params.put("sign", signature);
                    httpUrlCilent = new HttpURLCilent(HttpURLCilent.METHOD_POST,
                            UPLOAD_URL, Params, fileParams);
                    JSONObject jsonObj;
                    try {
                        jsonObj = httpUrlCilent.request();
                    }  catch (UnknownHostException e1) {
                        Log.e(TAG, "Ip sms server error");
                        mHandler.removeMessages(HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR);
                        mHandler.sendEmptyMessage(HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR);
                        markIpSmsFailed(mUri);
                        return;
                    }catch (Exception e) {
                        Log.e(TAG, "Ip sms request failed");   
                    }
                    String ipUrl = null;
                    Params = new HashMap<String, String>();
                    Params.put("id", "1000");
                    Params.put("config_key", configKey);
                    httpUrlCilent = new HttpURLCilent(HttpURLCilent.METHOD_GET,
                            GET_URL, Params, null);
                    try {
                        jsonObj = httpUrlCilent.request();
                        // The response's value field is the download link; a missing field or
                        // failed request leaves ipUrl null.
                        ipUrl = jsonObj.getString("value");
                    } catch (Exception e) {
                        Log.e(TAG, "create ip subject json error");
                    }
                    if (ipUrl != null) {
                        // The prefix reports the size of the local file, not of anything returned
                        // by the server.
                        String prefixText = generateIpSmsTextPrefix(mMimeType, (file.length()));
                        String text = prefixText + ipUrl;
                        SmsMessageSender sender = new SmsMessageSender(mContext,
                                address, text, mThreadId, json.toString());
                        try {
                            // The JSON subject is passed along so the sent row keeps the mimetype
                            // and file URI needed to resend it.
                            sender.sendMessage(mThreadId, mUri);
                        } catch (MmsException e) {
                            Log.e(TAG, "send ip sms message failed");
                            markIpSmsFailed(mUri);
                        }
                        MobclickAgent.onEvent(mContext, "send ip sms");
                    } else {
                        Log.e(TAG, "Ip sms server error");
                        mHandler.removeMessages(HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR);
                        mHandler.sendEmptyMessage(HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR);
                        markIpSmsFailed(mUri);
                        break;
                    }
                }
            }
        }).start();
        // Returns before any upload happens, so true only means the thread was started.
        return true;
    }

    /**
     * Creates the local row for one recipient, in the queued folder on pure Android phones and in
     * the outbox otherwise.
     */
    private Uri insertIpSmsTable (long threadId, String[] dests, String subject) {
        Uri uri;
        if (MessageUtils.isPureAndroidPhone()) {
            uri = Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI, "queued");
        } else {
            uri = TelephonyConstant.Sms.Outbox.CONTENT_URI;
        }
        // A missing thread id is resolved from the recipients, and the result is kept in mThreadId
        // for the later send.
        mThreadId = (threadId <= 0) ? MessageUtils.getOrCreateThreadId(mContext, dests) : threadId;
        
        ContentValues values = new ContentValues();
        // Only the first address is stored; callers pass one address per call.
        values.put("address", dests[0]);
        values.put("subject", subject);
        if (MessageUtils.isChineseEnv()) {
            values.put("body", IP_SMS_TMP_TEXT_CH);
        } else {
            values.put("body", IP_SMS_TMP_TEXT_EN);
        }
       
        return mContext.getContentResolver().insert(uri, values);
    }
    
    // status 32 = pending, type 6 = queued
    private void markIpSmsSending(Uri uri) {
        ContentValues values = new ContentValues(2);
        values.put("status", 32);
        values.put("type", 6);
        mContext.getContentResolver().update(uri, values, null, null);
    }
    
    // status 64 = failed, type 5 = failed
    private void markIpSmsFailed(Uri uri) {
        ContentValues values = new ContentValues(2);
        values.put("status", 64);
        values.put("type", 5);
        mContext.getContentResolver().update(uri, values, null, null);
    }
    
    
    private String generateIpSmsTextPrefix(String mimetype, long fileSize) {
    	String prefixText = null;
    	if (MessageUtils.isChineseEnv()) {
            if (ContentType.isImageType(mimetype)) {
                prefixText = IP_IMAGE_FILE_CH + IP_SMS_PREFIX_CH;
            } else if (ContentType.isVideoType(mimetype)) {
                prefixText = IP_VIDEO_FILE_CH + IP_SMS_PREFIX_CH;
            } else if (ContentType.isAudioType(mimetype)) {
            	if (MessageUtils.isWalkieTalkieMessage(mimetype)){
            		prefixText = IP_WALKIE_TALKIE_FILE_CH + IP_SMS_PREFIX_CH;
            	} else {
            		prefixText = IP_AUDIO_FILE_CH + IP_SMS_PREFIX_CH;
            	}
            } else if (ContentType.isVCardType(mimetype)) {
                prefixText = IP_VCARD_FILE_CH + IP_SMS_PREFIX_CH;
            }
        } else {
        	 if (ContentType.isImageType(mimetype)) {
                 prefixText = IP_IMAGE_FILE_EN + IP_SMS_PREFIX_EN;
             } else if (ContentType.isVideoType(mimetype)) {
                 prefixText = IP_VIDEO_FILE_EN + IP_SMS_PREFIX_EN;
             } else if (ContentType.isAudioType(mimetype)) {
            	 if (MessageUtils.isWalkieTalkieMessage(mimetype)){
            		 prefixText = IP_WALKIE_TALKIE_FILE_EN + IP_SMS_PREFIX_EN;
            	 } else {
                     prefixText = IP_AUDIO_FILE_EN + IP_SMS_PREFIX_EN;
            	 }
             } else if (ContentType.isVCardType(mimetype)) {
                 prefixText = IP_VCARD_FILE_EN + IP_SMS_PREFIX_EN;
             }
        }
    	
    	// Types with no marker, such as anything not image, video, audio or vCard, get the bare
    	// share prefix.
    	if (TextUtils.isEmpty(prefixText)) {
    	    if (MessageUtils.isChineseEnv()) {
    	        prefixText = IP_SMS_PREFIX_CH;
    	    } else {
    	        prefixText = IP_SMS_PREFIX_EN;
    	    }
    	}
    	
        // Sizes under 0.1 KB are raised to 0.1. For example, 50 bytes is about 0.049 and would
        // print as "(0.0KB)"; after the change it prints "(0.1KB)".
        float f = fileSize / 1024f;
        if (f < 0.1) {
        	f = (float) 0.1;
        }
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        return prefixText + "(" + decimalFormat.format(f) + "KB" + ")" + ' ';
    }
    
    /**
     * Created when the instance is, so it is bound to the looper of the constructing thread, which
     * must have one; removeMessages before each send keeps at most one pending toast of each kind.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_NOTIFY_IP_SMS_SERVICE_ERROR:
                Toast.makeText(mContext, R.string.ip_sms_upload_error,
                        Toast.LENGTH_LONG).show();
                break;
            case HANDLER_NOTIFY_NETWROK_ERROR:
            	Toast.makeText(mContext, R.string.network_warning_message,
                        Toast.LENGTH_LONG).show();
            default:
                break;
            }
        };
    };

    @Override
    public boolean isRadioOff() {
        // The global airplane-mode setting, defaulting to 0 (off) when it is absent.
        int airPlaneState = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);
        return (airPlaneState > 0) ? true : false;
    }

    // Signs the sorted parameter and file names, wrapped in the app secret.
    private String generateSignature(HashMap<String, String> params,
            HashMap<String, File> fileParams) {
        // Only key names are combined, never values. The upload keys config_key, file, id and
        // sign_method become "config_keyfileidsign_method".
        HashSet<String> hs = new HashSet<String>();
        hs.addAll(params.keySet());
        if (fileParams != null) {
            hs.addAll(fileParams.keySet());
        }
        // TreeSet orders the names by natural string order and drops duplicates between the two
        // maps.
        TreeSet<String> sortedKeys = new TreeSet<String>(hs);
        Iterator<String> itr = sortedKeys.iterator();
        StringBuilder sb = new StringBuilder();
        while (itr.hasNext()) {
            sb.append(itr.next());
        }
        String secret = APP_SECRET_RICH_MESSAGE + sb.toString()
                + APP_SECRET_RICH_MESSAGE;
        // Any newline in the Base64 result is removed so the value fits in a single form field.
        return MD5.md5Base64(secret.getBytes()).replace("\n", "");
    }
}
