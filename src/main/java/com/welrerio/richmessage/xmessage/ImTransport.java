/*
 * Routes instant-message work through one shared instance, three background handler threads and a
 * bound notification service reached over AIDL. Public methods post Messages to the receive, send
 * or command handler. While the service is unbound, a handler passes a copy of the message to
 * bindNotificationService, which parks it in mConnection. onServiceConnected later replays it,
 * marked HAS_CONNECTED and routed back by its arg1 tag. Incoming texts and files are written to
 * the IM inbox provider; outgoing rows are read back, handed to the service, and updated or resent
 * as SMS/MMS when the result message arrives. Contact lookups are cached by address, and
 * mLastUseServiceType decides which handler may tear down the shared binding on MSG_STOP_SELF.
 */
package com.welrerio.richmessage.xmessage;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.notification.IFileTransferListener;
import com.welrerio.notification.INotificationListener;
import com.welrerio.notification.INotificationService;
import com.welrerio.notification.Launcher;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.EncodedStringValue;
import com.welrerio.richmessage.mms.pdu.PduBody;
import com.welrerio.richmessage.mms.pdu.SendReq;
import com.welrerio.richmessage.model.SlideModel;
import com.welrerio.richmessage.model.SlideshowModel;
import com.welrerio.richmessage.model.TextModel;
import com.welrerio.richmessage.providers.PduForSummary;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.transaction.MmsMessageSender;
import com.welrerio.richmessage.transaction.SmsMessageSender;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.PopupMessageActivity;
import com.welrerio.richmessage.ui.RecipientList;
import com.welrerio.richmessage.util.AddressUtils;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.xmessage.imstatus.ImStatus;
import com.welrerio.richmessage.xmessage.transaction.ImDownloadService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ImTransport {
    /**
     * Marker put in arg2 of messages replayed after binding. The handlers' bind check is skipped
     * for these, so a replayed message is handled even when mNotificationService is still null,
     * and it cannot trigger another bind.
     */
    private static final int HAS_CONNECTED = 1000;

    /**
     * Codes in Message.what. MSG_STOP_SELF has the same meaning in all three handlers; the other
     * codes are handled only by the handler whose switch lists them.
     */
    public static final int MSG_CHECK_PEER_STATUS = 1;
    public static final int MSG_SEND_TYPING_STATUS = 2;
    public static final int MSG_LOGIN = 3;
    public static final int MSG_CHECK_RECIPIENTS_PEER_STATUS = 4;
    public static final int MSG_SEND_TEXT = 5;
    public static final int MSG_SEND_FILE = 6;
    public static final int MSG_STOP_SELF = 7;
    public static final int MSG_SEND_FILE_RESULT = 8;
    public static final int MSG_SEND_TEXT_RESULT = 9;
    /**
     * The receive codes are spelled with a full-width underscore character, so references to them
     * must use the same character.
     */
    private static final int MSG_RECEIVE＿TEXT = 10;
    private static final int MSG_RECEIVE＿FILE = 11;

    /**
     * Tags written into arg1 of a queued copy, so onServiceConnected can send each replayed
     * message back to the handler that queued it.
     */
    private static final int MESSAGE_TYPE_SEND_SERVICE = 1000;
    private static final int MESSAGE_TYPE_RECEIVE_SERVICE = 2000;
    private static final int MESSAGE_TYPE_COMMAND_SERVICE = 3000;
    /**
     * Shared by all handlers and written after each handled message. A MSG_STOP_SELF tears a
     * handler down only if that handler also ran the previous message; e.g. receive, then send,
     * then a receive MSG_STOP_SELF leaves the receive thread running.
     */
    private static int mLastUseServiceType = 0;

    /**
     * Application id passed to sendMessage2 and sendMessage3, and compared as the string "13"
     * against the "app_id" of incoming texts.
     */
    private static final int IM_APP_ID = 13;
    private static final int IM_SEND_MSG_TIMER = 40;
    /**
     * Minimum gap in milliseconds between typing-status sends. The gap is measured from the last
     * send to any address, because mLastTypingTime is a single field.
     */
    private static final long THRESHOLD_TYPING_STATUS = 5000;
    public static final int TIMEOUT_CREATE_GROUP_CHAT = 30000;

    /**
     * The SMS fallback becomes an MMS when SmsManager splits the body into more than this many
     * parts: 11 parts gives MMS, 10 parts stays SMS.
     */
    private static final int MMS_THRESHOLD = 10;

    /**
     * Values stored per account in the result bundles of the peer-status and typing-status
     * queries.
     */
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_OFFLINE = 0;

    private static final boolean DEBUG = true;
    private static final String TAG="ImTransport";

    private Context mContext;

    private ReceiveServiceHandler mReceiveServiceHandler;
    private SendServiceHandler mSendServiceHandler;
    private CommandServiceHandler mCommandServiceHandler;

    private static ImTransport mImTransport;
    /**
     * AIDL proxy to the notification service. It is null while unbound, set in onServiceConnected,
     * and cleared on disconnect or unbind; every handler's bind check reads it.
     */
    private INotificationService mNotificationService;
    private long mLastTypingTime=0;

    /**
     * Set from isLogin() on connect and by login2Service, and reset on disconnect. sendText and
     * sendFile refuse to call the service while it is false.
     */
    private boolean mHasLogin = false;

    private long DELAY_TIME = 200;

    public static final String IM_STATUS = "im_status_received";
    public static final String ACTION_DISABLE_IM = "com.welrerio.intent.action.DISABLE_NOTIFICATION";
    public static final String ACTION_ENABLE_IM = "com.welrerio.intent.action.ENABLE_NOTIFICATION";
    public static final String ACTION_BIND_STATUS＿CHANGED = "com.welrerio.richmessage.action.BIND_RESULT";
    /**
     * Idle time before the receive handler posts MSG_STOP_SELF to itself: 1000*60*5 = 300000 ms.
     * It is restarted by every receive message it handles.
     */
    public static final int AUTO_UNBIND_TIME = 1000*60*5;

    //the object cache of im contacts
    private Map<String, ImContactInfo> mImContactCache =
            Collections.synchronizedMap(new HashMap<String, ImContactInfo>());

    public static final String KEY_SEND_TEXT = "send_text";
    public static final String KEY_MEDIA_FILE_PATH = "media_file_path";
    public static final String KEY_INFO_FILE_PATH = "info_file_path";

    /**
     * One address's lookup result, built from the single-user map or from a batch JSON entry. The
     * -1 defaults mean "not reported", which getOnlineStatus treats as offline.
     */
    private static class ImContactInfo {
        private String mId;
        private String mAccount;
        private int mCapability;
        private int mStatus;
        private String mIp;

        private ImContactInfo () {
            mId = null;
            mAccount = null;
            mCapability = -1;
            mStatus = -1;
            mIp = null;
        }

        @Override
        public String toString () {
            return String.format("Account:%s; ID:%s; Capability:%s; Status:%s; IsOnline:%s",
                    mAccount, mId, mCapability, mStatus, getOnlineStatus());
        }

        /**
         * A contact counts as online only when presence is positive and the capability passes
         * ImTransportUtils.isxMessageOnline. The default status of -1 therefore always yields
         * false.
         */
        private boolean getOnlineStatus () {
            return mStatus > 0 && ImTransportUtils.isxMessageOnline(mCapability);
        }
    }

    /**
     * Holds the messages waiting for the bind to finish, plus the listener registered with the
     * service. addMessage is called from handler threads and the callbacks arrive on the main
     * thread, so every access to the list is synchronized on it.
     */
    private QiuPuConnection mConnection = new QiuPuConnection() {
        ArrayList<Message> mMsgList = new ArrayList<Message>();
        private INotificationListener mNotificationListener = null;

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Broadcasts connected=false. It also drops the queued messages, so messages waiting
            // for this binding are never handled and their ResultReceivers get no reply.
            Log.e(TAG, "Service has unexpectedly disconnected");
            mHasLogin = false;
            mNotificationService = null;
            Intent intent = new Intent(ACTION_BIND_STATUS＿CHANGED);
            intent.putExtra("connected", mHasLogin);
            mContext.sendBroadcast(intent);

            synchronized (mMsgList) {
                Log.d(TAG, "onServiceDisconnected clear all msg list");
                mMsgList.clear();
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            String welrerioID;
            // Order after connecting: read the login state, broadcast it, register the listener,
            // then replay the queued messages in arrival order. An exception in any step before the
            // replay skips the remaining ones before it, but the replay still runs.
            mNotificationService = INotificationService.Stub.asInterface(service);
            try {
                mHasLogin = mNotificationService.isLogin();
                welrerioID = mNotificationService.getAccount();
                if (DEBUG) {
                    Log.d(TAG,"isLogin " + mHasLogin + " !");
                    Log.d(TAG,"Hello " + welrerioID + " !");
                }

                Intent intent = new Intent(ACTION_BIND_STATUS＿CHANGED);
                intent.putExtra("connected", mHasLogin);
                mContext.sendBroadcast(intent);
                setNotificationListener();
            } catch (Exception e) {
                e.printStackTrace();
            }
                synchronized (mMsgList) {
                    // dispatch the messages queued while the service was being bound
                    for (Message msg : mMsgList) {
                        // Tagging each message here makes its handler process it directly instead
                        // of trying to bind again.
                        msg.arg2 = HAS_CONNECTED;
                        if (DEBUG) {
                            Log.d(TAG, "onServiceConnected sendMessage msg:" + String.format(
                                    "what: %s; arg1: %s; arg2: %s;",
                                    msg.what, msg.arg1, msg.arg2));
                        }
                        // arg1 was set by the handler that queued the copy. Any other value
                        // matches no case, and the message is silently dropped.
                        switch(msg.arg1) {
                            case MESSAGE_TYPE_SEND_SERVICE:
                                getSendServiceHandler().sendMessage(msg);
                                break;
                            case MESSAGE_TYPE_RECEIVE_SERVICE:
                                getReceiveServiceHandler().sendMessage(msg);
                                break;
                            case MESSAGE_TYPE_COMMAND_SERVICE:
                                getCommandServiceHandler().sendMessage(msg);
                                break;
                            default:
                                break;
                        }
                    }
                    // Clearing after the replay keeps a later reconnection from dispatching the
                    // same messages twice.
                    mMsgList.clear();
                }
        }

        @Override
        public void addMessage(Message msg) {
            synchronized(mMsgList) {
                mMsgList.add(msg);
            }
        }

        // Creates the listener once and reuses that same stub on every reconnection, registering
        // it again each time the service connects. A RemoteException is only logged.
        private void setNotificationListener() {
            if (mNotificationService == null) {
                return;
            }
            if (mNotificationListener == null) {
                mNotificationListener = new INotificationListener.Stub() {
                    @Override
                    public void onStatusChanged(boolean value) throws RemoteException {
                        if (DEBUG)
                            Log.d(TAG, "onStatusChanged value:" + value);

                        Intent intent = new Intent(ACTION_BIND_STATUS＿CHANGED);
                        intent.putExtra("connected", value);
                        mContext.sendBroadcast(intent);
                    }
                };
            }

            try {
                mNotificationService.registerNotificationListener(mNotificationListener);
            } catch (RemoteException e) {
                Log.e(TAG, "failure to register notification listener:" + e);
            }
        }
    };

    /**
     * A ServiceConnection that can also hold messages until the service is connected.
     */
    private interface QiuPuConnection extends ServiceConnection {
        public void addMessage(Message msg);
    }

    /**
     * Keeps only the application context, so the long-lived singleton holds no reference to an
     * Activity.
     */
    private ImTransport(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /**
     * Creates the single instance lazily on first call; every later call returns the same object
     * whatever context it passes.
     */
    public static ImTransport getInstance(Context ctx) {
        if (mImTransport == null) {
            mImTransport = new ImTransport(ctx.getApplicationContext());
        }
        return mImTransport;
    }

    /**
     * Runs incoming-text and incoming-file work on its own HandlerThread. It also arms a
     * five-minute idle timer that unbinds the service and ends the thread.
     */
    private final class ReceiveServiceHandler extends Handler {

        public ReceiveServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // mLastUseServiceType is written after handling, so a MSG_STOP_SELF compares against
            // the handler of the previous message, not itself.
            handleCommand(msg);
            mLastUseServiceType = MESSAGE_TYPE_RECEIVE_SERVICE;
        }

        private void handleCommand(Message msg) {
            if (DEBUG && msg != null) {
                Log.d(TAG, "handleCommand msg.what:" + msg.what);
            }
            if (DEBUG) {
                Log.d(TAG, "ReceiveServiceHandler handleCommand msg.what:"
                        + getNameByReceiveFlag(msg.what));
            }
            // Looper recycles a message once handleMessage returns, so a copy is what gets queued
            // for replay. If the bind fails, that copy is dropped.
            if (mNotificationService == null && msg.arg2 != HAS_CONNECTED) {
                Message message = Message.obtain(msg);
                message.arg1 = MESSAGE_TYPE_RECEIVE_SERVICE;
                bindNotificationService(message);
            } else {
                switch (msg.what) {
                    case MSG_RECEIVE＿TEXT:
                        handleImTextReceived(msg);
                        break;
                    case MSG_RECEIVE＿FILE:
                        handleImFileReceived(msg);
                        break;
                    case MSG_STOP_SELF:
                        if (mLastUseServiceType == MESSAGE_TYPE_RECEIVE_SERVICE) {
                            stopSelf();
                        }
                        // Returning here skips rearming the idle timer; a stopped or declined stop
                        // schedules no new MSG_STOP_SELF.
                        return;
                    default:
                        Log.w(TAG, "handleCommand: unknown msg.what!");
                        break;
                }
                // Each handled message pushes the pending stop back to a full AUTO_UNBIND_TIME.
                // Only the newest MSG_STOP_SELF stays queued.
                if (hasMessages(MSG_STOP_SELF)) {
                    removeMessages(MSG_STOP_SELF);
                }
                sendEmptyMessageDelayed(MSG_STOP_SELF, AUTO_UNBIND_TIME);
            }
        }

        private String getNameByReceiveFlag(int what) {
            String name = "no defined flag, what:" + what;
            switch (what) {
                case MSG_STOP_SELF:
                    name = "MSG_STOP_SELF";
                    break;
                case MSG_RECEIVE＿TEXT:
                    name = "MSG_RECEIVE\uff3fTEXT";
                    break;
                case MSG_RECEIVE＿FILE:
                    name = "MSG_RECEIVE\uff3fFILE";
                    break;
            }
            return name;
        }

        /**
         * Reads "app_id", "data" and "fromp" from the bundle; texts whose app_id is not "13" are
         * ignored. Status texts become an IM_STATUS broadcast, and other texts are stored in the
         * inbox and may open a popup.
         */
        private void handleImTextReceived(Message msg) {
            Bundle bundle = msg.getData();
            String data, app_id, GroupChatID, address;
            Long time;
            app_id = bundle.getString("app_id");
            data=bundle.getString("data");
            time = bundle.getLong("time",0);
            GroupChatID = bundle.getString("from", null);
            address = bundle.getString("fromp", null);
            if (DEBUG) {
                Log.d(TAG, "app_id="+app_id);

                Log.d(TAG,"data=" + data);

                Log.d(TAG,"GroupChatID=" + GroupChatID);

                Log.d(TAG,"address=" + address);
            }

            Uri uri;
            if (!TextUtils.isEmpty(app_id) && app_id.equals(String.valueOf(IM_APP_ID))) {
                if (data.contains("#@@$IM_INFORM$@@#")) {
                    // Keeps the text from its first colon on, colon included; e.g. "abc:def"
                    // becomes ":def".
                    data = data.substring(data.indexOf(":"), data.length());

                    Intent i = new Intent(IM_STATUS);
                    i.putExtra("status_information", data);
                    i.putExtra("from", address);
                    mContext.sendBroadcast(i);

                } else {
                    uri = insertIM(data, address);
                    // The popup opens only when the insert returned a row and MessageUtils reports
                    // that popups are wanted. The row's uri is passed as a string extra.
                    if (uri != null && MessageUtils.isNeedPopupWindow(mContext)) {
                        //launch PopupMessageActivity
                        Intent i = new Intent(mContext, PopupMessageActivity.class);
                        i.putExtra("message_address", address);
                        i.putExtra("message_uri", uri.toString());
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        mContext.startActivity(i);
                    }
                }
            }
        }


        /**
         * Reads the file notice from the bundle, stores it as an inbox row through insertIMFile,
         * and opens the popup under the same conditions as for texts.
         */
        private void handleImFileReceived(Message msg) {
            Bundle bundle = msg.getData();
            boolean status;
            String fileUrl, orignalFileName, fromuser, gId, fromuserID;
            Long time;
            status = bundle.getBoolean("status");
            fileUrl = bundle.getString("url");
            orignalFileName = bundle.getString("orignal_filename");
            fromuser = bundle.getString("fromp");
            gId = bundle.getString("group");
            fromuserID = bundle.getString("from");
            time = bundle.getLong("time",0);
            if (DEBUG) {
                Log.d(TAG,"status     = " + status);

                Log.d(TAG,"URL        = " + fileUrl);

                Log.d(TAG,"fileName   = " + orignalFileName);

                Log.d(TAG,"fromuser   = " + fromuser);

                Log.d(TAG,"time       = " + time);

                Log.d(TAG,"gId        = " + gId);

                Log.d(TAG,"fromuserID =" + fromuserID);
            }
            Uri uri;
            uri = insertIMFile(fileUrl, fromuser, status, gId);

            if (uri != null && MessageUtils.isNeedPopupWindow(mContext)) {
                //launch PopupMessageActivity
                Intent i = new Intent(mContext, PopupMessageActivity.class);
                i.putExtra("message_address", fromuser);
                i.putExtra("message_uri", uri.toString());
                // Started from a non-Activity context, so FLAG_ACTIVITY_NEW_TASK is needed here.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                mContext.startActivity(i);
            }
        }

        /**
         * Inserts one unread inbox row. It is stamped with the local insert time rather than the
         * bundle's "time", and an empty sender is stored as the fixed value "0000". Bodies
         * recognised by isMapText get the "text/map" mimetype. The new-message indicator is
         * updated only when the insert returns a uri.
         */
        private Uri insertIM(String data, String address) {
            ContentValues values = new ContentValues(4);
            if (TextUtils.isEmpty(address)) {
                values.put("address", "0000");
            } else {
                values.put("address", address);
            }
            values.put("body", data);
            values.put("read", 0);
            values.put("date", System.currentTimeMillis());
            if (data!= null && MessageUtils.isMapText(data)) {
                values.put("mimetype", "text/map");
            }
            Uri messageUri = mContext.getContentResolver().insert(TelephonyConstant.IM.Inbox.CONTENT_URI,
                    values);
            if (messageUri != null) {
                MessagingNotification.updateNewMessageIndicator(mContext, true);
            }
            return messageUri;
        }

        /**
         * Stores nothing and returns null when ImFileInfo rejects the path. In that case no popup
         * or indicator follows.
         */
        private Uri insertIMFile(String filepath, String fromuser, boolean status, String gID) {
            ImFileInfo imFileInfo = new ImFileInfo(filepath);
            Uri uri = null;
            if (imFileInfo.isValid()) {
                uri = saveIntoDatabase(imFileInfo, fromuser, status, gID);

            } else {
                Log.e(TAG, "failure to insertIMFile, the im file info is unvalid");
            }
            return uri;
        }

        /**
         * Inserts an unread file row whose sr_stat depends on whether external storage is present.
         * With storage, ImDownloadService is started for the new row; without it, the user gets a
         * toast and the indicator is updated instead.
         */
        private Uri saveIntoDatabase(ImFileInfo imFileInfo, String fromp, boolean isDownload, String gID) {
            Uri messageUri;
            ContentValues values = new ContentValues();
            if (TextUtils.isEmpty(fromp)) {
                values.put("address", "0000");
            } else {
                values.put("address", fromp);
            }
            values.put("read", 0);
            values.put("date", System.currentTimeMillis());
            if (!TextUtils.isEmpty(imFileInfo.getMimeType())) {
                values.put("mimetype", imFileInfo.getMimeType());
            }
            values.put("file_uri", imFileInfo.getFilePath().toString());
            values.put("sr_stat", MessageUtils.hasSDCard() ? 132
                    : 133);

            messageUri = mContext.getContentResolver().insert(TelephonyConstant.IM.Inbox.CONTENT_URI,
                    values);
            if (messageUri != null) {
                if (MessageUtils.hasSDCard()) {
                    Intent intent = new Intent(mContext,
                            ImDownloadService.class);
                    intent.putExtra("uri", messageUri);
                    mContext.startService(intent);
                } else {
                    final String showToastInfo = mContext.getString(R.string.no_external_storage);
                    // This runs on the receive HandlerThread; it has its own Looper, which
                    // Toast.makeText needs.
                    Toast.makeText(mContext, showToastInfo, Toast.LENGTH_SHORT).show();
                    MessagingNotification.updateNewMessageIndicator(mContext, true);
                }

            } else {
                Log.w(TAG,"insert new im file item into databases fail, file path is " + imFileInfo.getFilePath());
            }
            return messageUri;
        }

        /**
         * Unbinds the shared service, ends this thread's looper, and clears the field so the next
         * getReceiveServiceHandler call starts a new thread. Looper.quit discards any messages
         * still pending here.
         */
        private void stopSelf() {
            unbindNotificationService();
            Log.i(TAG, "quit receive handler");
            getLooper().quit();
            mReceiveServiceHandler = null;
        }
    }

    /**
     * Runs outgoing text and file sends plus their results on its own thread. mFilePatchMap keeps,
     * per message row id, the temporary files built for a file send, so they can be deleted when
     * its result arrives.
     */
    final class SendServiceHandler extends Handler {
        private HashMap<Integer, ArrayList<String>> mFilePatchMap = new HashMap<Integer, ArrayList<String>>();

        public SendServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleCommand(msg);
            mLastUseServiceType = MESSAGE_TYPE_SEND_SERVICE;
        }

        private void handleCommand(Message msg) {
            if (DEBUG) {
                Log.d(TAG, "SendServiceHandler handleCommand msg.what:"
                        + getNameBySendFlag(msg.what));
            }
            // Same deferral as in the receive handler: a copy tagged MESSAGE_TYPE_SEND_SERVICE
            // waits in mConnection until the service connects.
            if (mNotificationService == null && msg.arg2 != HAS_CONNECTED) {
                if (DEBUG) {
                    Log.d(TAG, "SendServiceHandler handleCommand mNotificationService is null, to bind service");
                }

                Message message = Message.obtain(msg);
                message.arg1 = MESSAGE_TYPE_SEND_SERVICE;
                bindNotificationService(message);
            } else {
                switch (msg.what) {
                    case MSG_SEND_TEXT:
                        sendText(msg);
                        break;
                    case MSG_SEND_TEXT_RESULT:
                        handleSendTextResult(msg);
                        break;
                    case MSG_SEND_FILE:
                        sendFile(msg);
                        break;
                    case MSG_SEND_FILE_RESULT:
                        handleSendFileResult(msg);
                        break;
                    case MSG_STOP_SELF:
                        if (mLastUseServiceType == MESSAGE_TYPE_SEND_SERVICE) {
                            stopSelf();
                        }
                        break;
                    default:
                        Log.w(TAG, "handleCommand: unknown msg.what!");
                        break;
                }
            }
        }

        private String getNameBySendFlag(int what) {
            String name = "null:" + what;
            switch (what) {
                case MSG_SEND_TEXT:
                    name = "MSG_SEND_TEXT";
                    break;
                case MSG_SEND_FILE:
                    name = "MSG_SEND_FILE";
                    break;
                case MSG_STOP_SELF:
                    name = "MSG_STOP_SELF";
                    break;
                case MSG_SEND_FILE_RESULT:
                    name = "MSG_SEND_FILE_RESULT";
                    break;
                case MSG_SEND_TEXT_RESULT:
                    name = "MSG_SEND_TEXT_RESULT";
                    break;
            }
            return name;
        }

        /**
         * Applies a file-send result posted by mIFileTransferListener. It builds the row uri from
         * "msg_id", e.g. id 42 gives IM.CONTENT_URI/42, shows a toast, and sets type 2 on success
         * or 5 on failure. Then it deletes the temporary files recorded for that id.
         */
        private void handleSendFileResult(Message msg) {
            int _id = msg.getData().getInt("msg_id");
            boolean result = msg.getData().getBoolean("result");
            Uri uri = ContentUris.withAppendedId(TelephonyConstant.IM.CONTENT_URI, _id);
            if (DEBUG) {
                Log.d(TAG, "handleSendFileResult uri:" + uri.toString() + "; result:" + result);
            }
            ContentValues contentValue = new ContentValues();
            if(result){
                MessageUtils.showToast(mContext, R.string.indication_send_message_successfully);
                contentValue.put("type", 2);
                mContext.getContentResolver().update(uri, contentValue, null, null);
            }
            else{
                MessageUtils.showToast(mContext, R.string.indication_send_message_failed);
                contentValue.put("type", 5);
                mContext.getContentResolver().update(uri, contentValue, null, null);
            }
            removePathMap(_id);
        }

        /**
         * msg.obj carries the Boolean posted by sendText. On success the row gets type 2. On
         * failure the message is resent through the SMS/MMS senders, chosen from the row's address
         * and body.
         */
        private void handleSendTextResult(Message msg) {
            boolean result = (Boolean) msg.obj;
            Uri uri = (Uri) msg.getData().getParcelable("uri");
            ContentValues contentValue = new ContentValues();
            if(DEBUG) Log.d(TAG, "handleSendTextResult uri:"+uri.toString()+"; result:"+result);
            if(result){
                MessageUtils.showToast(mContext, R.string.indication_send_message_successfully);
                contentValue.put("type", 2);
                mContext.getContentResolver().update(uri, contentValue, null, null);
            } else {
                // fall back to SMS/MMS and drop the failed IM entry
                boolean keepRow = false;
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                try {
                    if (cursor != null && cursor.moveToFirst()) {
                        // Only the row's single address is used, wrapped in an array because the
                        // address check, the MMS builder and SmsMessageSender take arrays.
                        String[] address = new String[] {cursor.getString(cursor
                                .getColumnIndex("address"))};
                        String body = cursor.getString(cursor.getColumnIndex("body"));
                        long ThreadId = TelephonyConstant.Threads.getOrCreateThreadId(mContext, address[0]);
                        // MMS is chosen when the address is an email or the body needs more than
                        // MMS_THRESHOLD SMS parts; every other case goes out as a plain SMS on the
                        // same thread.
                        if (AddressUtils.containsEmailAddress(address) || isLongSms(body)) {
                            Uri mmsUri = createNewMms(mContext, address, body);
                            if(mmsUri != null){
                                MmsMessageSender sender = new MmsMessageSender(mContext, mmsUri);
                                sender.sendMessage(ThreadId);
                                // The draft flag is cleared on the main-thread id mapped from the
                                // conversation thread, not on ThreadId itself.
                                final long Main_threadId = TelephonyConstant.MainThreads.switch2MainThreadId
                                        (mContext,ThreadId);

                                DraftCache.getInstance().setDraftState(Main_threadId, false);
                            }else{
                                Log.e(TAG,
                                        "handleSendTextResult body:" + body
                                        + "uri for mms is null, cannot send mms");
                            }

                        } else {
                            SmsMessageSender sender = new SmsMessageSender(mContext, address,
                                    body, ThreadId);
                            sender.sendMessage(ThreadId);
                        }
                    }
                } catch (MmsException e) {
                    e.printStackTrace();
                    keepRow = true;
                    contentValue.put("type", 5);
                    mContext.getContentResolver().update(uri, contentValue, null, null);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The IM row is deleted, even when it was missing, unless building the MMS
                    // threw; then it is kept and marked failed.
                    if (!keepRow) {
                        mContext.getContentResolver().delete(uri, null, null);
                    }
                }

            }
        }

        /**
         * Counts the parts SmsManager would split the text into; e.g. 11 parts exceeds
         * MMS_THRESHOLD and returns true.
         */
        private boolean isLongSms (String text) {
            SmsManager smsManager = SmsManager.getDefault();
            int count = smsManager.divideMessage(text).size();
            return count > MMS_THRESHOLD;
        }

        /**
         * Builds a one-slide text MMS and stores it as a draft through PduForSummary, returning
         * the draft uri. An empty body returns null without building anything. The caller then
         * only logs, and its finally still deletes the IM row.
         */
        private Uri createNewMms(Context context, String[] dests, String body) throws MmsException {
            Uri newMsgUri = null;
            if (!TextUtils.isEmpty(body)) {
                    SlideshowModel slideshow = SlideshowModel.createNew(context);
                    SlideModel slide = new SlideModel(slideshow);
                    TextModel text = new TextModel(context, "text/plain",
                            MessageUtils.generateTextModelSrc(),
                            slideshow.getLayout().getTextRegion());
                    // Windows-style line breaks are reduced to single newlines before the text
                    // goes into the slide.
                    body = body.replaceAll("\r\n", "\n");
                    text.setText(body);
                    slide.add(text);
                    slideshow.add(slide);
                    SendReq sendReq = new SendReq();
                    EncodedStringValue[] encodedNumbers = encodeStrings(dests);
                    sendReq.setTo(encodedNumbers);
                    // The PDU date is in seconds: 1,700,000,000,123 ms becomes 1,700,000,000.
                    sendReq.setDate(System
                            .currentTimeMillis() / 1000L);
                    PduBody pb = slideshow.toPduBody();
                    sendReq.setBody(pb);
                    // The slideshow is synced with the PduBody it just produced, before the draft
                    // is written.
                    slideshow.sync(pb);

                    PduForSummary p = new PduForSummary(mContext);
                    newMsgUri = p.insert(TelephonyConstant.Mms.Draft.CONTENT_URI, sendReq);
            }

            return newMsgUri;
        }

        /**
         * Wraps each recipient in an EncodedStringValue. An empty array returns null, so setTo
         * then receives null.
         */
        private EncodedStringValue[] encodeStrings(String[] array){
            int count = array.length;
            if (count > 0) {
                EncodedStringValue[] encodedArray = new EncodedStringValue[count];
                for (int i = 0; i < count; i++) {
                    encodedArray[i] = new EncodedStringValue(array[i]);
                }
                return encodedArray;
            }
            return null;
        }

        /**
         * Reads the row's id, file, mimetype and address. It writes an info file next to the
         * media, zips both and hands the zip to the service; the result comes back through
         * mIFileTransferListener. Any failure, including an unready service, reports
         * onFinished(_id, false), with _id 0 when no row was read. The finally always answers an
         * attached ResultReceiver with the zip path (null if not built) and the uri, even after
         * the early return.
         */
        private void sendFile(Message msg) {
            String FILE_PATCH_INFO = null;
            String FILE_PATCH_FILE = null;
            String welrerioID = null;
            String number = null;
            int _id = 0;
            Uri uri = (Uri) msg.getData().getParcelable("uri");
            ResultReceiver receiver = (ResultReceiver) msg.obj;
            String filePatch = null;
            try {
                Cursor cursor = mContext.getContentResolver().query(uri,
                        new String[] {"_id", "file_uri", "mimetype", "address"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            _id = cursor.getInt(0);
                            // The stored file_uri is a URI string, and only its path part is used
                            // for the info file and the zip.
                            FILE_PATCH_FILE = Uri.parse(cursor.getString(1)).getPath();
                            String mimeType = cursor.getString(2);
                            number = cursor.getString(3);
                            FILE_PATCH_INFO = MessageUtils.saveImInfoFile(FILE_PATCH_FILE,
                                    mimeType);

                            // On a cache miss this makes a blocking remote lookup on the send
                            // thread. welrerioID stays null when the lookup fails.
                            ImContactInfo temp = getUserFromCache(number);
                            if (temp != null) {
                                welrerioID = temp.mId;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
                if (mNotificationService == null || !mHasLogin) {
                    mIFileTransferListener.onFinished(_id, false);
                    return;
                }
                filePatch = MessageUtils.getImZipFilePath(FILE_PATCH_FILE,
                        FILE_PATCH_INFO);
                // The path is recorded before the null check, so a null path is stored too;
                // removePathMap skips empty entries.
                addFilePathToMap(_id, filePatch);

                if(filePatch != null){
                    mNotificationService.sendFile(_id, filePatch,welrerioID,mIFileTransferListener);
                    if(DEBUG){
                        Log.d(TAG, "sendFile(), to "+number+" with zipPath "+filePatch);
                    }
                }else{
                    if(DEBUG){
                        Log.d(TAG,"Im zipped file is null, do not send this message");
                    }
                    mIFileTransferListener.onFinished(_id, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    mIFileTransferListener.onFinished(_id, false);
                } catch (RemoteException re) {
                    re.printStackTrace();
                }
            } finally {
                if (receiver != null) {
                    Bundle result = new Bundle();
                    result.putString("file_path", filePatch);
                    result.putParcelable("uri", uri);
                    receiver.send(msg.what, result);
                }
            }
        }

        /**
         * The service may call this on a binder thread. Posting MSG_SEND_FILE_RESULT moves the row
         * update and file cleanup onto the send thread, so mFilePatchMap is touched from one
         * thread. The handler reads the result from the bundle, not from msg.obj.
         */
        IFileTransferListener mIFileTransferListener = new IFileTransferListener.Stub() {

            @Override
            public void onFinished(int _id, boolean result) throws RemoteException {
                Message msg = Message.obtain(mSendServiceHandler, MSG_SEND_FILE_RESULT, Boolean.valueOf(result));
                Bundle data = new Bundle();
                data.putInt("msg_id", _id);
                data.putBoolean("result", result);
                msg.setData(data);
                mSendServiceHandler.sendMessage(msg);
            }
        };

        /**
         * Loads the row's body and address, resolves the peer id through the cache, and sends the
         * text through sendMessage3. The finally always posts MSG_SEND_TEXT_RESULT. Because of
         * that, an unready service or an exception leaves ret false, which triggers the SMS/MMS
         * fallback.
         */
        private void sendText(Message msg) {
            if(DEBUG) Log.d(TAG, "prepare to sendText()");
            boolean ret = false;
            String welrerioID = null;
            String content = null;
            String number = null;
            Uri uri = (Uri) msg.getData().getParcelable("uri");
            try {
                if (mNotificationService == null || !mHasLogin) {
                    return;
                }
                Cursor cursor = mContext.getContentResolver().query(uri,new String[] {"body", "address"}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            content = cursor.getString(0);

                            number = cursor.getString(1);
                            ImContactInfo temp = getUserFromCache(number);
                            if (temp != null) {
                                welrerioID = temp.mId;
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                // welrerioID stays null when the address is not cached and the service lookup failed.
                ret = mNotificationService.sendMessage3(IM_APP_ID, welrerioID, content, IM_SEND_MSG_TIMER);

                if (DEBUG) {
                    Log.d(TAG, "sendMessage() number:" + number);
                    Log.d(TAG, "sendMessage() welrerioID:" + welrerioID);
                    Log.d(TAG, "sendMessage() content:" + content);
                    Log.d(TAG, "sendMessage() return:" + ret);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Posted as a new message, not called directly, so the result is handled after
                // anything already queued and updates mLastUseServiceType in turn.
                Message resultMsg = Message.obtain(mSendServiceHandler, MSG_SEND_TEXT_RESULT,
                        Boolean.valueOf(ret));
                resultMsg.getData().putParcelable("uri", uri);
                mSendServiceHandler.sendMessage(resultMsg);
            }
        }

        /**
         * Paths for the same id accumulate in one list; a second send with the same id adds to
         * that list.
         */
        private void addFilePathToMap(Integer _id, String filePath){
            ArrayList<String> fileList;
            if(mFilePatchMap.containsKey(_id)){
                fileList = mFilePatchMap.get(_id);
            } else {
                fileList = new ArrayList<String>();
                mFilePatchMap.put(_id, fileList);
            }
            fileList.add(filePath);
        }

        /**
         * Walks the list from the end so that removing by index never shifts entries still to be
         * visited. E.g. with two paths, index 1 goes first, then index 0. Files that no longer
         * exist are simply left alone.
         */
        private void removePathMap(Integer _id){
            if(mFilePatchMap.containsKey(_id)){//remove the temp info&zilpfile file after sending
                ArrayList<String> fileList = mFilePatchMap.get(_id);
                for (int i = fileList.size(); i > 0; i--) {
                    String s = fileList.get(i-1);
                    if(!TextUtils.isEmpty(s)){
                        File file = new File(s);
                        if(file.exists()) file.delete();
                    }
                    fileList.remove(i-1);
                }
                mFilePatchMap.remove(_id);
            }
        }

        /**
         * Deletes every recorded temporary file before the send thread stops; results that arrive
         * later find no paths for their id.
         */
        private void clearPathMap(){
            if(mFilePatchMap.size() > 0){
                // iterate over a copy, removePathMap modifies the map
                for (Integer _id : new ArrayList<Integer>(mFilePatchMap.keySet())) {
                    removePathMap(_id);
                }
            }
        }

        /**
         * Order matters: temp files go first, then the shared binding, then the looper. Clearing
         * the field last lets the next getSendServiceHandler call start a new thread.
         */
        private void stopSelf() {
            Log.i(TAG, "stopSelf(): quit send handler");
            clearPathMap();
            unbindNotificationService();
            Log.i(TAG, "quit send handler");
            getLooper().quit();
            mSendServiceHandler = null;
        }
    }

    /**
     * Runs login, peer-status and typing-status requests on its own thread and answers callers
     * through the ResultReceiver in msg.obj. It uses the same bind-and-replay path as the other
     * handlers.
     */
    final class CommandServiceHandler extends Handler {
        public CommandServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleCommand(msg);
            mLastUseServiceType = MESSAGE_TYPE_COMMAND_SERVICE;
        }

        private void handleCommand(Message msg) {

            if (DEBUG) {
                Log.d(TAG, "QueryServiceHandler handleCommand msg.what:"
                        + getNameBySendFlag(msg.what));
            }
            if (mNotificationService == null && msg.arg2 != HAS_CONNECTED) {
                if (DEBUG) {
                    Log.d(TAG, "QueryServiceHandler handleCommand mNotificationService is null, to bind service");
                }

                Message message = Message.obtain(msg);
                message.arg1 = MESSAGE_TYPE_COMMAND_SERVICE;
                bindNotificationService(message);
            } else {
                switch (msg.what) {
                    case MSG_CHECK_RECIPIENTS_PEER_STATUS:
                        checkRecipientsPeerStatus(msg);
                        break;
                    case MSG_SEND_TYPING_STATUS:
                        sendTypingStatus(msg);
                        break;
                    case MSG_LOGIN:
                        login2Service(msg);
                        break;
                    case MSG_STOP_SELF:
                        if (mLastUseServiceType == MESSAGE_TYPE_COMMAND_SERVICE) {
                            stopSelf();
                        }
                        break;
                    default:
                        if (DEBUG) {
                            Log.w(TAG, "handleCommand: unknown msg.what!");
                        }
                        break;
                }
            }
        }

        private String getNameBySendFlag(int what) {
            String name = "null:" + what;
            switch (what) {
                case MSG_CHECK_RECIPIENTS_PEER_STATUS:
                    name = "MSG_CHECK_RECIPIENTS_PEER_STATUS";
                    break;
                case MSG_SEND_TYPING_STATUS:
                    name = "MSG_SEND_TYPING_STATUS";
                    break;
                case MSG_LOGIN:
                    name = "MSG_LOGIN";
                    break;
                case MSG_STOP_SELF:
                    name = "MSG_STOP_SELF";
                    break;
            }
            return name;
        }

        /**
         * Looks up the comma-separated addresses and answers with a bundle mapping each reported
         * account to STATUS_ONLINE or STATUS_OFFLINE, refreshing the cache on the way. An empty
         * address yields an empty bundle and a failed lookup yields null. The receiver is answered
         * in finally either way.
         */
        private void checkRecipientsPeerStatus(Message msg) {
            String address = msg.getData().getString("address");
            ResultReceiver receiver = (ResultReceiver) msg.obj;
            Bundle result = new Bundle();
            try{
                if (DEBUG) {
                    Log.d(TAG,"CRPS check status, addresses are " + address);
                }
                if (TextUtils.isEmpty(address)) {
                    Log.e(TAG, "CRPS check status, address is empty!");
                } else {
                    ArrayList<ImContactInfo> list = queryUser(address);
                    if (list != null) {
                        for (ImContactInfo imContactInfo : list) {
                            if (imContactInfo != null) {
                                if (DEBUG) {
                                    Log.d(TAG,"CRPS check status, query user result is " + imContactInfo.toString());
                                }
                                if (imContactInfo.getOnlineStatus()) {
                                    result.putInt(imContactInfo.mAccount, STATUS_ONLINE);
                                } else {
                                    result.putInt(imContactInfo.mAccount, STATUS_OFFLINE);
                                }
                                mImContactCache.put(imContactInfo.mAccount, imContactInfo);
                            }
                        }
                    } else {
                        result = null;
                    }
                }
            } finally {
                if (receiver != null) {
                    if (DEBUG) {
                        Log.d(TAG,"CRPS check status, receiver result is " + (result != null ? result.toString() : "null"));
                    }
                    receiver.send(msg.what, result);
                }
            }
        }

        /**
         * Splits on commas and keeps what getValidRecipients accepts. Exactly one address uses the
         * single-user query; any other count goes to queryMultipleUser, e.g. "A,B" becomes one
         * batch call. Returns null on empty input or a failed query.
         */
        private ArrayList<ImContactInfo> queryUser (String number) {

            ArrayList<ImContactInfo> list = null;
                if (!TextUtils.isEmpty(number)) {
                    String[] array = MessageUtils.getValidRecipients(number.split(","));

                    if (array != null) {
                        if (array.length ==1) {
                            ImContactInfo imContactInfo = querySingleUser(array[0]);

                            if (imContactInfo != null) {
                                list = new ArrayList<ImContactInfo>();
                                list.add(imContactInfo);
                            }
                        } else {
                            list = queryMultipleUser(array);
                        }
                    }
                }

            return list;
        }

        /**
         * Returns true to the receiver once the service reports a login, calling login() only when
         * isLogin says offline. An exception keeps the previous mHasLogin, and the receiver still
         * gets the "online" value.
         */
        private void login2Service(Message msg) {
            ResultReceiver receiver = (ResultReceiver) msg.obj;
            if(DEBUG){
                Log.d(TAG,"login2Service(), check login status.");
            }
                // This return comes before the try, so the finally does not run and the receiver
                // gets no reply.
                if (mNotificationService == null) {
                    if(DEBUG){
                        Log.d(TAG,"login2Service(), Service not ready.");
                    }
                    return;
                }
                try {
                    if (isOnline()) {
                        mHasLogin = true;
                        if(DEBUG){
                            Log.d(TAG,"login2Service(), isOnline."+mHasLogin);
                        }
                    }else{
                        if(DEBUG){
                            Log.d(TAG,"login2Service(), isOnline false, login again.");
                        }
                        mHasLogin = mNotificationService.login();
                        if(DEBUG){
                            Log.d(TAG,"login2Service(), login status:"+mHasLogin);
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (receiver != null) {
                        Bundle result = new Bundle();
                        result.putBoolean("online", mHasLogin);
                        receiver.send(msg.what, result);
                    }
                }
        }

        /**
         * Any exception from isLogin counts as offline, which makes login2Service try login()
         * again.
         */
        private boolean isOnline() {
            boolean status = false;
            try {
                    status = mNotificationService.isLogin();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        /**
         * Throttled by THRESHOLD_TYPING_STATUS. With the last send at 10,000 ms, a call at 14,000
         * is skipped, while one at 15,001 goes ahead. A skipped call does nothing at all and never
         * answers its receiver.
         */
        private void sendTypingStatus(Message msg) {
            String address = msg.getData().getString("number");
            String type = msg.getData().getString("type");
            ResultReceiver receiver = (ResultReceiver) msg.obj;
            Bundle result = new Bundle();
                if (TextUtils.isEmpty(address)) {
                    Log.w(TAG,"sendTypingStatus: address is empty!");
                } else {
                    Date date = new Date();
                    long ts = date.getTime();
                    if (ts - mLastTypingTime > THRESHOLD_TYPING_STATUS) {
                        ArrayList<ImContactInfo> list = queryUser(address);
                        // The status timestamp uses the pattern yyyyMMdd_HHmmss in the device's
                        // default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
                        ImStatus ims = new ImStatus(type, "active", sdf.format(date));
                        if (list != null) {
                            try {
                                // The status is sent only for a raw address string without commas
                                // that produced exactly one contact who is online. Group
                                // recipients still get their online map, but no status message.
                                if (address.split(",").length == 1 && list.size()==1){
                                    ImContactInfo imContactInfo = list.get(0);
                                    if (imContactInfo != null) {
                                        if(imContactInfo.getOnlineStatus()){
                                            mNotificationService.sendMessage2(IM_APP_ID, imContactInfo.mId, ims.toString());
                                        }
                                    }
                                }
                                for (ImContactInfo imContactInfo : list) {
                                    if (imContactInfo != null) {
                                        if(DEBUG){
                                            Log.d(TAG,"sendTypingStatus query some user result:" + imContactInfo.toString());
                                        }
                                        if (imContactInfo.getOnlineStatus()) {
                                            result.putInt(imContactInfo.mAccount, STATUS_ONLINE);
                                        } else {
                                            result.putInt(imContactInfo.mAccount, STATUS_OFFLINE);
                                        }
                                        mImContactCache.put(imContactInfo.mAccount, imContactInfo);
                                    }
                                }
                            } catch (RemoteException e) {
                                if(DEBUG){
                                    Log.d(TAG,"sendTypingStatus RemoteException:" + e);
                                }
                            }
                        }
                        // Updated even when the lookup failed, so a failed attempt also starts a
                        // new throttle window.
                        mLastTypingTime = ts;
                        if (receiver != null) {
                            if (DEBUG) {
                                Log.d(TAG,"sendTypingStatus, receiver result is " + result.toString());
                            }
                            receiver.send(msg.what, result);
                        }
                    }
                }
        }

        /**
         * Same teardown as the other handlers, but with no temporary files to clear. Unbinding
         * here also drops the service for the other handlers, which bind again on their next
         * message.
         */
        private void stopSelf() {
            Log.i(TAG, "stopSelf(): quit send handler");
            unbindNotificationService();
            Log.i(TAG, "quit send handler");
            getLooper().quit();
            mCommandServiceHandler = null;
        }
    }

    /**
     * Each getter lazily starts a HandlerThread at default priority and wraps its Looper. Once
     * stopSelf clears the field, the next call starts a fresh thread.
     */
    private ReceiveServiceHandler getReceiveServiceHandler() {
        if (mReceiveServiceHandler == null) {
            HandlerThread thread = new HandlerThread("Mms::ReceiveServiceHandler",
                    Process.THREAD_PRIORITY_DEFAULT);
            thread.start();
            mReceiveServiceHandler = new ReceiveServiceHandler(thread.getLooper());
        }
        return mReceiveServiceHandler;
    }

    private SendServiceHandler getSendServiceHandler() {
        if (mSendServiceHandler == null) {
            HandlerThread thread = new HandlerThread("Mms::SendServiceHandler",
                    Process.THREAD_PRIORITY_DEFAULT);
            thread.start();
            mSendServiceHandler = new SendServiceHandler(thread.getLooper());
        }
        return mSendServiceHandler;
    }

    private CommandServiceHandler getCommandServiceHandler() {
        if (mCommandServiceHandler == null) {
            HandlerThread thread = new HandlerThread("Mms::CommandServiceHandler",
                    Process.THREAD_PRIORITY_DEFAULT);
            thread.start();
            mCommandServiceHandler = new CommandServiceHandler(thread.getLooper());
        }
        return mCommandServiceHandler;
    }

    /**
     * A plain Message is enough because sendMessage sets the target. arg1 and arg2 start at 0, so
     * the bind check applies.
     */
    public void login(ResultReceiver resultReceiver) {
        Message msg = new Message();
        msg.what = MSG_LOGIN;
        msg.obj = resultReceiver;
        getCommandServiceHandler().sendMessage(msg);
    }

    /**
     * The address goes under "number", which is the key sendTypingStatus on the command thread
     * reads.
     */
    public void sendTypingStatus(String address, String type, ResultReceiver receiver) {
        Message msg = getCommandServiceHandler().obtainMessage(MSG_SEND_TYPING_STATUS, receiver);
        Bundle data = new Bundle();
        data.putString("number", address);
        data.putString("type", type);
        msg.setData(data);
        getCommandServiceHandler().sendMessage(msg);
    }

    public void checkRecipientsPeerStatus(String address, ResultReceiver receiver) {
        Message msg = getCommandServiceHandler().obtainMessage(MSG_CHECK_RECIPIENTS_PEER_STATUS,
                receiver);
        Bundle data = new Bundle();
        data.putString("address", address);
        msg.setData(data);
        getCommandServiceHandler().sendMessage(msg);
    }

    /**
     * The row is moved to folder 4 on the caller's thread before the send is queued; the send
     * thread later reads it back by uri.
     */
    public void sendText(Uri uri) {
        TelephonyConstant.IM.moveMessageToFolder(mContext, uri, 4);
        Message msg = getSendServiceHandler().obtainMessage(MSG_SEND_TEXT);
        Bundle data = new Bundle();
        data.putParcelable("uri", uri);
        msg.setData(data);
        getSendServiceHandler().sendMessage(msg);
    }

    /**
     * Same as sendText, but MSG_SEND_FILE leads to the zip-and-upload path. No ResultReceiver is
     * attached in msg.obj here.
     */
    public void sendFile (Uri uri) {
        TelephonyConstant.IM.moveMessageToFolder(mContext, uri, 4);
        Message msg = getSendServiceHandler().obtainMessage(MSG_SEND_FILE);
        Bundle data = new Bundle();
        data.putParcelable("uri", uri);
        msg.setData(data);
        getSendServiceHandler().sendMessage(msg);
    }

    /**
     * The caller's bundle becomes the message data as is; its keys are read on the receive thread
     * by handleImTextReceived.
     */
    public void handleImTextReceived (Bundle bundle) {
        Message msg = Message.obtain(getReceiveServiceHandler(), MSG_RECEIVE＿TEXT);
        msg.setData(bundle);
        getReceiveServiceHandler().sendMessage(msg);
    }

    public void handleImFileReceived (Bundle bundle) {
        Message msg = Message.obtain(getReceiveServiceHandler(), MSG_RECEIVE＿FILE);
        msg.setData(bundle);
        getReceiveServiceHandler().sendMessage(msg);
    }

    /**
     * Calls stopSelf directly on the caller's thread, not through the queue. If no send handler
     * exists yet, one is created first and then stopped.
     */
    public void stopSendServiceHandle() {
        getSendServiceHandler().stopSelf();
    }

    /**
     * Records an analytics event, then broadcasts the enable or disable action with this package's
     * name.
     */
    public void setImEnable(boolean enabled) {
        if (enabled) {
            MobclickAgent.onEvent(mContext, "Enable IM");
        } else {
            MobclickAgent.onEvent(mContext, "Enable IM");
        }
        Intent intent = new Intent(enabled ? ACTION_ENABLE_IM : ACTION_DISABLE_IM);
        intent.putExtra("packageName", mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Asks Launcher for the service component and binds with BIND_AUTO_CREATE. On success the
     * message is queued in mConnection for replay; on failure or an exception it is dropped. Each
     * call made before the connection arrives binds again with the same connection and queues its
     * own message, and all queued messages replay together.
     */
    private void bindNotificationService(Message msg) {
        Intent intent;
        boolean bindResult;
        ComponentName cn;

        if (DEBUG) {
            Log.d(TAG, "bindNotificationService, mNotificationService == null:"
                    + (mNotificationService == null) + "; IS_LOGIN_SERVER:" + mHasLogin);
        }
        try {
            if (mNotificationService == null) {

                Launcher launcher = Launcher.getInstance(mContext);
                cn = launcher.launchService(0);

                intent = new Intent();
                intent.setComponent(cn);
                bindResult = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                if (DEBUG)
                    Log.d(TAG, "bindNotificationService bindService result:" + bindResult);
                if (!bindResult) {
                    if (DEBUG)
                        Log.d(TAG, "bind to service failed." + intent.toString());
                    mNotificationService = null;
                    // A failed bindService still registers the connection, so it is unbound here
                    // to release it.
                    mContext.unbindService(mConnection);
                } else {
                    mConnection.addMessage(msg);
                }
            }
        } catch (Exception e) {
            if (DEBUG)
                Log.e(TAG, "bind to service failed." + e.getMessage());
            mNotificationService = null;
        } finally {
            if (DEBUG)
                Log.d(TAG, "bindNotificationService sendMessage msg:" + msg.toString());
        }
    }

    /**
     * The binding is shared by all three handlers, so any handler's stop unbinds for all. Clearing
     * the proxy makes the next handled message in any handler bind again.
     */
    private void unbindNotificationService() {
        if (DEBUG) {
            Log.d(TAG, "unbindNotificationService");
        }
        if (mNotificationService != null) {
            if (DEBUG) {
                Log.d(TAG, "unbind service mConnection:" + mConnection);
            }
            mContext.unbindService(mConnection);
            mNotificationService = null;
        }
    }

    /**
     * Returns the cached contact for this exact address string, or queries the service and caches
     * only non-null results. Entries are overwritten by the peer-status and typing-status queries
     * but never removed here.
     */
    private ImContactInfo getUserFromCache(String number) {
        ImContactInfo result = mImContactCache.get(number);
        if (result == null) {
            result = querySingleUser(number);
            if (DEBUG) {
                Log.d(TAG, "getUserFromCache(), query result: " + result);
            }
            if (result != null) {
                mImContactCache.put(number, result);
            }
        }
        return result;
    }

    /**
     * Phone numbers are queried with type 1 and emails with type 2; any other address gets a null
     * map and a warning. The map's values are strings, parsed as integers for capability and
     * presence. Any Throwable, such as a missing key or a null service, is swallowed, and whatever
     * was built so far is returned, possibly null.
     */
    private ImContactInfo querySingleUser (String number) {
        ImContactInfo imContactInfo = null;
        try {
            if (!TextUtils.isEmpty(number)) {
                Map map = null;
                if (RecipientList.Recipient.isPhoneNumber(number)) {
                    map = mNotificationService.queryUser(number, 1);

                } else if (TelephonyConstant.Mms.isEmailAddress(number)) {
                    map = mNotificationService.queryUser(number, 2);
                }
                if (map == null) {
                    Log.w(TAG, "Query single user's friend failed! Friend's address is " + number);
                } else {
                    imContactInfo = new ImContactInfo();
                    imContactInfo.mAccount = number;
                    imContactInfo.mId = (String) map.get("name");
                    // E.g. a "capability" of "3" becomes 3; a missing or non-numeric value throws
                    // and ends parsing here.
                    imContactInfo.mCapability = Integer.valueOf((String) map.get("capability"));
                    imContactInfo.mStatus = Integer.valueOf((String) map.get("presence"));
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG,"Failure to query single user:" + number + "; e:" + e);
        } catch (Throwable e) {
            // return whatever has been parsed so far
        }

        return imContactInfo;
    }

    /**
     * A single address reuses querySingleUser. Several addresses go out in one querySomeUsers
     * call, and each returned string is parsed as JSON, skipping empty ones. A JSONException stops
     * the loop but still returns the entries parsed before it; a RemoteException returns null.
     */
    private ArrayList<ImContactInfo> queryMultipleUser (String[] numbers) {
        ArrayList<ImContactInfo> imContactInfoList = null;

        if (numbers != null && numbers.length > 0) {
            if (numbers.length ==1) {
             ImContactInfo imContactInfo = querySingleUser(numbers[0]);

            if (imContactInfo != null) {
                imContactInfoList = new ArrayList<ImContactInfo>();
                imContactInfoList.add(imContactInfo);
            }
            } else {
                Map friendsMap = getFriendsMap(numbers);
                try {
                    List<String> result = mNotificationService.querySomeUsers(friendsMap);

                    if (result == null) {
                        Log.w(TAG, "Query multiple user's friends failed! Friend's address are "
                                + numbers.toString());
                    } else {
                        imContactInfoList = new ArrayList<ImContactInfo>();
                        for (int i = 0; i < result.size(); i++) {
                            String user = result.get(i);
                            ImContactInfo imContactInfo = parserContactInfoFromJSON(user);

                            if (imContactInfo != null) {
                                imContactInfoList.add(imContactInfo);
                            }
                        }
                        if (DEBUG) {
                            Log.d(TAG, "Query multiple user's friend successfully! "
                                    + "Check count is " + numbers.length
                                    + ", result count is " + result.size());
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "queryMultiUser RemoteException:" + e);
                } catch (JSONException e) {
                    Log.e(TAG, "queryMultiUser JSONException:" + e);
                }
            }
        }

        return imContactInfoList;
    }

    /**
     * Expects a JSON object with "account", "id", "status" and "capability"; a missing key throws
     * JSONException to the caller. An empty string returns null and is skipped by
     * queryMultipleUser.
     */
    private ImContactInfo parserContactInfoFromJSON(String data) throws JSONException {
        ImContactInfo result = null;
        if (!TextUtils.isEmpty(data)) {
            result = new ImContactInfo();
            JSONTokener jsonParser = new JSONTokener(data);
            JSONObject user = (JSONObject) jsonParser.nextValue();
            result.mAccount = user.getString("account");
            result.mId = user.getString("id");
            result.mStatus = user.getInt("status");
            result.mCapability=user.getInt("capability");
        }
        return result;
    }

    /**
     * Maps each valid address to the lookup type querySingleUser uses: 1 for a phone number, 2 for
     * an email. Duplicates collapse and other forms are left out. E.g. a phone "A", "A" again and
     * an email "e" give {A=1, e=2}.
     */
    private Map getFriendsMap(String [] numbers) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        String [] dests = null;
        if (numbers != null && numbers.length > 0) {
            dests = MessageUtils.getValidRecipients(numbers);
        }

        if (dests != null) {
            for (int i = 0; i < dests.length; i++) {
                if (dests[i] != null) {
                    if (RecipientList.Recipient.isPhoneNumber(dests[i])) {
                        if (!result.containsKey(dests[i])) {
                            result.put(dests[i], 1);
                        }
                    } else if (TelephonyConstant.Mms.isEmailAddress(dests[i])) {
                        if (!result.containsKey(dests[i])) {
                            result.put(dests[i], 2);
                        }
                    }
                }
            }
        }

        return result;
    }
}
