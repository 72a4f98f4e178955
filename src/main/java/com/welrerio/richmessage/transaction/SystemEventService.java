/*
 * Runs app housekeeping and routes notification taps off the main thread as a started service.
 * onStartCommand wraps each non-null intent and its start id in a Message and queues it on a
 * ServiceHandler bound to a private HandlerThread looper, so requests are handled one at a time in
 * arrival order. handleMessage dispatches on the intent action: startup cleanup, opening the right
 * screen for a notification tap through notifyAction, marking messages known, or refreshing the
 * notification. handleMessage ends by calling stopSelf(startId), and onDestroy quits the looper,
 * so onCreate must have run before any command is queued.
 */
package com.welrerio.richmessage.transaction;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welrerio.richmessage.drm.DrmUtils;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.ComposeMessageActivity;
import com.welrerio.richmessage.ui.MessageListActivity;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.util.MessageViewManager;
import com.welrerio.richmessage.xmessage.ImTransportUtils;

import java.io.File;

public class SystemEventService extends Service {
    private static final String TAG = "SystemEventService";
    /**
     * Selection for unseen, unread, category 0 summary rows whose type is not 2; notifyAction
     * counts these as the unread messages stored on the phone. Type 2 rows are left out here
     * because UNKOWN_INCOMING_SIM_CONSTRAINT picks them up separately.
     */
    private static final String UNKOWN_INCOMING_MESSAGE_CONSTRAINT =
            "(seen=0 and read=0 and category=0 and type!=2)";
    /**
     * Selection for unseen, unread summary rows of type 2, which notifyAction treats as SIM
     * messages and opens through SimSms URIs built from their mid.
     */
    private static final String UNKOWN_INCOMING_SIM_CONSTRAINT =
            "(seen=0 and read=0 and type=2)";
    private static final String NEW_INCOMING_MM_CONSTRAINT =
            "(msg_box=1 AND read=0 AND (m_type=130 OR m_type=132))";
    private static final String NEW_INCOMING_SM_CONSTRAINT =
            "(type = 1 AND read = 0)";
    /**
     * Looper of the worker HandlerThread, kept so onDestroy can quit it and end the thread.
     */
    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
    /**
     * Set to the service itself in onCreate, so helper calls and startActivity use the service
     * context; null until then.
     */
    private Context mContext;

    /**
     * Processes queued start requests on the worker thread; msg.arg1 carries the start id and
     * msg.obj the Intent, exactly as onStartCommand packs them.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int serviceId = msg.arg1;
            // onStartCommand queues only non-null intents, so the action can be read here without
            // a null check.
            Intent intent = (Intent) msg.obj;
            String action = intent.getAction();
            Log.d(TAG, "haneleMessage " + action);
            // Startup branch: storage cleanup, the outbox reset, notification refresh, IM state
            // reset and cache clearing all run on this worker thread, so the slow provider and
            // file work does not block the main thread.
            if ("com.welrerio.richmessage.action.START_UP".equals(action)) {// cleanup code will run here
                DrmUtils.cleanupStorage(mContext);
                // Runs before the outbox update below and acts only when the telephony provider's
                // parts directory is missing; see initDataPathOfAndroidDB.
                initDataPathOfAndroidDB(mContext);
                MessageUtils.deleteRawMessageOutOfDate(mContext);
                // Move messages left in the outbox to the queued state
                ContentValues value = new ContentValues(1);
                value.put("type", Integer.valueOf(6));
                // Only rows whose type is 4 change, and only their type column, because the
                // ContentValues holds that single key.
                mContext.getContentResolver().update(TelephonyConstant.Sms.Outbox.CONTENT_URI, value,
                        "type = 4", null);

                MessageUtils.updateNotification(mContext);
                ImTransportUtils.resetIMState(mContext);
                // Empties both the internal and the external cache directory; getExternalCacheDir
                // can return null when external storage is unavailable, and the null and exists
                // checks skip such entries.
                for (File f : new File[] {
                        mContext.getCacheDir(), mContext.getExternalCacheDir()
                }) {
                    if (f == null || !f.exists()) {
                        continue;
                    }
                    MessageUtils.ClearFolder(f.getAbsolutePath(), false);
                }
                MessageUtils.resetAllMmsSRState(mContext);
                // Create tmp share directory if not yet exist
                initTmpDir();
                MessageViewManager.syncSimMessageIfNeed(mContext, null, -1);
            } else if ("com.welrerio.richmessage.notification.action".equals(action)) {
                // Add extra to decide to which view should display
                try {
                    // A tap on a spam notification opens the main messaging screen with spam_new
                    // set; every other tap goes through notifyAction, which picks the target from
                    // the current unread counts.
                    boolean isSpamNew = intent.getBooleanExtra("spam_new", false);
                    if (isSpamNew) {
                        Intent intentMA = new Intent();
                        intentMA.setAction(Intent.ACTION_MAIN);
                        intentMA.setType("vnd.android-dir/mms-sms");
                        intentMA.putExtra("spam_new", true);
                        intentMA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intentMA);
                    } else {
                        notifyAction();
                    }
                } catch (Exception e) {
                    // Any failure while routing, including a provider or cursor error thrown out
                    // of notifyAction, falls back to the plain main messaging screen, so the tap
                    // still opens the app.
                    Log.e(TAG, "exception ", e);
                    Intent intentMA = new Intent();
                    intentMA.setAction(Intent.ACTION_MAIN);
                    intentMA.setType("vnd.android-dir/mms-sms");
                    intentMA.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intentMA);
                }
            } else if ("com.welrerio.richmessage.NOTIFICATION_DELETED_ACTION".equals(action)) {
                // Notification dismissal: only markAsKnown runs, and no activity is started.
                MessageUtils.markAsKnown(mContext);
            } else if ("com.welrerio.richmessage.update_notification.action".equals(action)) {
                MessageUtils.updateNotification(mContext);
            } else {
                // Unknown actions are logged and dropped, but their start id is still released
                // below.
                Log.e(TAG, "Can not handle action " + action);
            }
            // stopSelf(int) stops the service only if startId is the most recent start request, so
            // a newer intent still waiting in the queue keeps the service alive.
            stopSelf(serviceId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        // A dedicated thread named after TAG gives this service its own message queue, separate
        // from the main thread.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        mContext = this;
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Quitting discards any messages still queued, so intents not yet handled are dropped when
        // the service is destroyed.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are not queued, so handleMessage never receives one.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver pending intents.
        return START_NOT_STICKY;
    }

    /**
     * Builds and starts the screen a notification tap should open, from the counts of unread phone
     * and SIM messages and the pre_key_view_switch preference. Phone messages take priority over
     * SIM ones: a single message opens directly, several open either their shared conversation or
     * an unread list, and when there are none the main or inbox view opens. For example, two
     * unread messages both in thread 7 open ComposeMessageActivity with thread_id 7, while threads
     * 7 and 9 open MessageListActivity at VIEW_UNREAD. Query and cursor errors propagate to the
     * caller's catch.
     */
    private void notifyAction() throws Exception {
        Intent mIntent = new Intent();
        SharedPreferences mPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // Defaults to "1" when unset; "1" selects the conversation-style targets below, and any
        // other value selects MessageListActivity or a direct message URI.
        String mCurrentView = mPreferences.getString("pre_key_view_switch",
                "1");
        Cursor sim = getContentResolver().query(
                TelephonyConstant.MessageSummary.CONTENT_URI, new String[] {
                    "mid"
                }, UNKOWN_INCOMING_SIM_CONSTRAINT, null, null);
        Cursor unknown = getContentResolver().query(
                TelephonyConstant.MessageSummary.CONTENT_URI, new String[] {
                        "thread_id", "mid", "type", "sr_stat"
                }, UNKOWN_INCOMING_MESSAGE_CONSTRAINT, null, null);
        // A null cursor counts as zero, so a failed query falls through to the later branches.
        int unknown_count = 0;
        int sim_count = 0;
        if (unknown != null) {
            unknown_count = unknown.getCount();
        }
        if (sim != null) {
            sim_count = sim.getCount();
        }

        Log.d(TAG, "phoneCount " + unknown_count + ", simCount " + sim_count
                + ",currentView " + mCurrentView);
        if (unknown_count > 0) {
            if (unknown_count == 1) {
                long threadID = 0;
                long mid = 0;
                int type = 0;
                int srStat = 0;
                // If the first row cannot be read, the ids stay 0 and the intent is still built
                // with them.
                if (unknown.moveToFirst()) {
                    threadID = unknown.getLong(unknown
                            .getColumnIndexOrThrow("thread_id"));
                    mid = unknown.getInt(unknown.getColumnIndexOrThrow("mid"));
                    type = unknown.getInt(unknown.getColumnIndexOrThrow("type"));
                    srStat = unknown.getInt(unknown.getColumnIndexOrThrow("sr_stat"));
                }
                if (mCurrentView.equals("1")) {
                    mIntent = new Intent(
                            Intent.ACTION_MAIN,
                            TelephonyConstant.Threads.CONTENT_URI);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mIntent.setAction(Intent.ACTION_VIEW);
                    mIntent.putExtra("thread_id", threadID);
                    mIntent.setClass(this,
                            ComposeMessageActivity.class);
                    mIntent.putExtra("msg_id", mid);
                    mIntent.putExtra("msg_type", type);
                } else {
                    // Messages in these report states open the message list instead
                    if (srStat == 132 || srStat == 133 || srStat == 135) {
                        int viewIndex = MessageViewManager.VIEW_INBOX;
                        mIntent = new Intent(mContext, MessageListActivity.class);
                        mIntent.putExtra("viewIndex", viewIndex);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else {
                        mIntent.setAction(Intent.ACTION_VIEW);
                        // Other report states view the single message through its type-specific
                        // summary URI and leave the choice of activity to intent resolution.
                        mIntent.setData(TelephonyConstant.MessageSummary.getMessageUri(type, mid));
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    }
                }
            } else {
                // Open the conversation if all unread messages share one thread
                unknown.moveToFirst();
                long threadID = unknown.getLong(unknown
                        .getColumnIndexOrThrow("thread_id"));
                boolean isSameThread = true;
                // Walks from the second row on, comparing each thread_id with the first; it stops
                // at the first mismatch, so threads 7, 7, 9 stop at the third row with
                // isSameThread false.
                while (unknown.moveToNext()) {
                    long otherThreadID = unknown.getLong(unknown
                            .getColumnIndexOrThrow("thread_id"));
                    isSameThread = threadID == otherThreadID;
                    if (!isSameThread) {
                        break;
                    }
                }
                if (!isSameThread) {
                    // mIntent is still the empty Intent created at the top, so only its class,
                    // extras and flags are set here.
                    mIntent.setClass(mContext, MessageListActivity.class);
                    mIntent.putExtra("single_start_view", true);
                    mIntent.putExtra("viewIndex", MessageViewManager.VIEW_UNREAD);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                } else {
                    mIntent = new Intent(mContext, ComposeMessageActivity.class);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    mIntent.putExtra("thread_id", threadID);
                }
            }
        } else if (sim_count > 0) {
            if (sim_count == 1) {
                if (sim.moveToFirst()) {
                    mIntent.setAction(Intent.ACTION_VIEW);
                    // The single SIM message is viewed by appending its mid to the SimSms content
                    // URI.
                    mIntent.setData(ContentUris
                            .withAppendedId(
                                    TelephonyConstant.SimSms.CONTENT_URI,
                                    sim.getLong(sim
                                            .getColumnIndexOrThrow("mid"))));
                }
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                int viewIndex = MessageViewManager.VIEW_SIM;
                mIntent = new Intent(mContext, MessageListActivity.class);
                mIntent.putExtra("viewIndex", viewIndex);
                // Only the conversation-style view setting marks the SIM list as a single start
                // view.
                if (mCurrentView.equals("1")) {
                    mIntent.putExtra("single_start_view", true);
                }
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        } else {
            // No unread messages: open the app's main screen by MIME type, or the inbox list,
            // depending on the view setting.
            if (mCurrentView.equals("1")) {
                mIntent.setAction(Intent.ACTION_MAIN);
                mIntent.setType("vnd.android-dir/mms-sms");
            } else {
                int viewIndex = MessageViewManager.VIEW_INBOX;
                mIntent = new Intent(mContext, MessageListActivity.class);
                mIntent.putExtra("viewIndex", viewIndex);
            }
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Cursors are closed only after every branch has finished reading from them, right before
        // the launch.
        if (unknown != null) {
            unknown.close();
        }
        if (sim != null) {
            sim.close();
        }
        // mContext is the service, and each branch above sets FLAG_ACTIVITY_NEW_TASK, which is
        // what allows an activity to be started from here.
        mContext.startActivity(mIntent);
    }

    /**
     * Makes sure the share tmp directory exists and is empty. A newly created directory gets mode
     * 0700 (owner-only read, write and search), and ClearFolder then empties it whether it was new
     * or already there.
     */
    private void initTmpDir() {
        File tmpDir = new File(MessageUtils.getTmpDir(mContext));
        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
            MessageUtils.setFilePermissions(tmpDir.getPath(), 0700, -1, -1);
        }
        MessageUtils.ClearFolder(MessageUtils.getTmpDir(mContext), false);
    }
    
    /**
     * Only when the telephony provider's app_parts directory is missing, inserts a throwaway part
     * with content type txt under message 1 and deletes it right away. The outcome is only logged,
     * and a result of -1 means the insert returned null, so nothing was deleted.
     */
    private void initDataPathOfAndroidDB(Context context) {
        File dataPath = new File("/data/data/com.android.providers.telephony/app_parts/");
        if (!dataPath.exists()) {
            Uri tempUri = null;
            Uri initUri = Uri.parse("content://mms/1/part");
            ContentValues values = new ContentValues(1);
            values.put("ct", "txt");
            tempUri = context.getContentResolver().insert(initUri, values);
            int result = -1;
            if (tempUri != null) {
                result =context.getContentResolver().delete(tempUri, null, null);
            }
            Log.i(TAG, "initDataPathOfAndroidDB finished. tempUri=" + tempUri + " result=" + result);
        }
      }
}
