/*
 * Coordinates message backup and restore through the sync client's task manager, and reports local
 * and cloud message counts. A single shared instance holds the context, the current mode and the
 * success flag. doBackup or doRestore records the mode, broadcasts a stop-sync intent, and on a
 * new thread builds a data handler from the local message summary query and starts a snapshot
 * task. The task's progress listener relays every event to the SyncStatusListener set by
 * setStatusListener. On finish or error it resets the working flag, broadcasts a start-sync
 * intent, stores the completion time in shared preferences and quits the task manager.
 */
package com.welrerio.richmessage.backup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.syncclient.account.SyncAccount;
import com.welrerio.syncclient.exception.TaskAlreadyRunningException;
import com.welrerio.syncclient.task.AbstractTask;
import com.welrerio.syncclient.task.DataHandler;
import com.welrerio.syncclient.task.ProgressListener;
import com.welrerio.syncclient.task.RequestSizeTask;
import com.welrerio.syncclient.task.Statistics;
import com.welrerio.syncclient.task.SyncTaskManager;
import com.welrerio.syncclient.task.SyncableItem;

import java.util.ArrayList;
import java.util.List;

class SyncProxy {

    protected static final String TAG                        = "Backup_Restore";

    public static final String   MMS_SIZE                    = "mms_size";

    /**
     * Created by getInstance on first call; every caller shares its state.
     */
    private static SyncProxy     utils;

    /**
     * Obtained on first use inside the doBackup or doRestore thread and kept afterwards.
     */
    private SyncTaskManager      mTaskManager;

    /**
     * Assigned by doBackup and doRestore and read by the item queries and the start and finish
     * helpers, so one of those two must have run first.
     */
    private Context              mContext;

    private boolean              mIsWorking                  = false;

    /**
     * MODE_BACKUP or MODE_RESTORE once work has started, 0 before that; onFinishWork picks the
     * preference key from it, so any value other than MODE_BACKUP records a restore time.
     */
    private int                  mWorkMode                   = 0;

    /**
     * Starts true, so isSucceed reports success before any work has run.
     */
    private boolean              mIsSucceed                  = true;

    private SyncStatusListener   mStatusListener;

    /**
     * Callbacks for the caller; one must be set before a task starts, since the progress listener
     * invokes mStatusListener directly.
     */
    protected interface SyncStatusListener {
        void onTerminated();

        void onProgress(int step, String stepMessage, int percent, Object data);

        void onFinish(Statistics stat);

        void onError(int errorCode, String message);
    }

    /**
     * Adapter from the sync client's ProgressListener to SyncStatusListener; finish and error also
     * close out the work state before forwarding.
     */
    private ProgressListener     mProgressListener           = new ProgressListener() {

                                                                 @Override
                                                                 public void onTerminated() {
                                                                     mStatusListener
                                                                             .onTerminated();
                                                                 }

                                                                 @Override
                                                                 public void onProgress(
                                                                         int stepId,
                                                                         String stepMessage,
                                                                         int percentage,
                                                                         Object data) {
                                                                     mStatusListener.onProgress(
                                                                             stepId, stepMessage,
                                                                             percentage, data);
                                                                 }

                                                                 @Override
                                                                 public void onFinish(
                                                                         Statistics stat) {
                                                                     // results 101..106 count as success
                                                                     if (stat.getResult() >= 101
                                                                             && stat.getResult() <= 106) {
                                                                         // onFinishWork runs before the listener is notified,
                                                                         // so isWorking and isSucceed are already updated
                                                                         // when onFinish arrives.
                                                                         onFinishWork(true);
                                                                     } else {
                                                                         onFinishWork(false);
                                                                     }
                                                                     mStatusListener.onFinish(stat);
                                                                     // The task manager is quit after every finished or
                                                                     // failed task.
                                                                     mTaskManager.quit();
                                                                 }

                                                                 @Override
                                                                 public void onError(
                                                                         int error_code,
                                                                         String msg) {
                                                                     // Any error counts as failure and records the
                                                                     // completion time the same way as a finish.
                                                                     onFinishWork(false);
                                                                     mStatusListener.onError(
                                                                             error_code, msg);
                                                                     mTaskManager.quit();
                                                                 }
                                                             };

    /**
     * Column order matters: RestoreSyncDataHandler reads properties by index into this array, for
     * example index 7 is msg_box and 9 is address.
     */
    protected static final String[] QUERY_PROJECTION         = new String[] { "type", "date",
            "date_sent", "seen", "read", "sr_stat", "dr_stat", "msg_box", "text_body", "address",
            "mid", "file_uri", "mimetype"                   };

    /**
     * Rows with msg_box 3 or type 2 are left out of local counts, backups and the local list used
     * during restore.
     */
    protected static final String   QUERY_SELECTION          = "msg_box != 3  AND type != 2";
    protected static final String   QUERY_ORDER              = "date DESC";

    protected static final int      BACKUP_EVERYTIME_TRANSER_MAX_ALLOW = 200;

    protected static final int      MODE_BACKUP              = 1;

    protected static final int      MODE_RESTORE             = 2;

    /**
     * Keys in the backup.BackupRestoreActivity preferences file; the cloud count is cached under
     * the first, and the last-time keys receive the completion time in milliseconds.
     */
    protected static final String   PRE_KEY_CLOUD_COUNT      = "pre_key_cloud_count";

    protected static final String   PRE_KEY_LAST_TIME_BACKUP = "pre_key_last_time_backup";

    protected static final String   PRE_KEY_LAST_TIME_RESTORE = "pre_key_last_time_restore";

    private SyncProxy() {

    }

    public static SyncProxy getInstance() {
        if (null == utils) {
            utils = new SyncProxy();
        }
        return utils;
    }

    public void setStatusListener(SyncStatusListener listen) {
        mStatusListener = listen;
    }

    /**
     * Counts matching summary rows on a new thread and posts the count as arg1 of a message with
     * the given what code.
     */
    protected void getLocalCount(final Context context, final Handler handler, final int what) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Cursor cursor = null;
                String[] PROJECTION = { "_id" };
                try {
                    cursor = context.getContentResolver().query(
                            TelephonyConstant.MessageSummary.CONTENT_URI, PROJECTION,
                            SyncProxy.QUERY_SELECTION, null, QUERY_ORDER);
                    // If the query returns no cursor, no message is sent.
                    if (null != cursor) {
                        Message msg = Message.obtain(handler, what, cursor.getCount(), 0);
                        // Pending messages with the same what code are removed first, so the
                        // handler only sees the newest count.
                        handler.removeMessages(what);
                        msg.sendToTarget();
                    }
                } finally {
                    if (null != cursor) {
                        cursor.close();
                    }
                }
            }
        }, "getLocalCount").start();
    }

    protected void getCloudCount(final Context context, final String accessToken,
            final Handler handler, final int what) {
        Log.v(TAG, "Start get cloud count..");
        RequestSizeTask.RequestSizeListener listener = new RequestSizeTask.RequestSizeListener() {

            @Override
            public void onResponse(int response_code, int size, String msg) {
                Log.v(TAG, "getCloudCount finished  response_code:" + response_code + " size:"
                        + size + " msg:" + msg);
                // A negative size leaves the cached count unchanged and posts nothing; a size of 0
                // is still stored and posted.
                if (size >= 0) {
                    SharedPreferences preferences = context.getSharedPreferences(
                            "backup.BackupRestoreActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(PRE_KEY_CLOUD_COUNT, size);
                    editor.apply();

                    Message msg_message = Message.obtain(handler, what, size, 0);
                    handler.removeMessages(what);
                    msg_message.sendToTarget();
                }
            }

            @Override
            public void onCancel() {
            }
        };
        RequestSizeTask task = new RequestSizeTask("sms", accessToken, listener);
        // run() is called directly rather than through a new Thread, so the request starts on the
        // calling thread.
        task.run();
    }

    /**
     * Returns null, not an empty list, when the query yields no cursor or no rows, so callers must
     * allow for null.
     */
    protected List<SyncableItem> getAllSyncableItems() {
        Cursor cursor = null;
        List<SyncableItem> items = null;
        try {
            cursor = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, QUERY_PROJECTION, QUERY_SELECTION,
                    null, QUERY_ORDER);

            if (cursor != null && cursor.getCount() > 0) {
                items = new ArrayList<SyncableItem>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // Each item takes its fields from the cursor's current row during init.
                    SyncableItem item = new MessageSyncableItem();
                    ((MessageSyncableItem) item).init(mContext, cursor);

                    items.add(item);
                }
            }
            return items;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    protected List<SyncableItem> getSyncableItems(ArrayList<String> threadIds) {
        Cursor cursor = null;
        List<SyncableItem> items = null;
        try {
            // The list's toString is stripped of brackets to form the IN list; for example [12,
            // 40] becomes thread_id in (12, 40).
            String find_condition = QUERY_SELECTION + " AND " + "thread_id" + " in ("
                    + threadIds.toString().replace("[", "").replace("]", "") + ")";
            cursor = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, QUERY_PROJECTION, find_condition,
                    null, QUERY_ORDER);

            if (cursor != null && cursor.getCount() > 0) {
                items = new ArrayList<SyncableItem>(cursor.getCount());
                while (cursor.moveToNext()) {
                    SyncableItem item = new MessageSyncableItem();
                    ((MessageSyncableItem) item).init(mContext, cursor);
                    items.add(item);
                }
            }
            return items;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    protected void doBackup(Context context, final String accessToken,
            final ArrayList<String> threadIds) {
        mContext = context;

        // The mode and the stop-sync broadcast are set on the caller's thread before the
        // background thread starts, so isWorking is already true when this returns.
        onPreStartWork(MODE_BACKUP);
        new Thread(new Runnable() {

            @Override
            public void run() {
                DataHandler handler;

                // A null or empty thread list means every matching message is backed up.
                if (threadIds != null && !threadIds.isEmpty()) {
                    handler = new BackupSyncDataHandler(getSyncableItems(threadIds));
                } else {
                    handler = new BackupSyncDataHandler(getAllSyncableItems());
                }

                if (null == mTaskManager) {
                    mTaskManager = SyncTaskManager.getInstance();
                }
                AbstractTask task = mTaskManager.obtainSnapShotBackupTaskV2(new SyncAccount(
                        accessToken), mProgressListener, handler, "sms", "sms");
                try {
                    mTaskManager.start(task);
                } catch (TaskAlreadyRunningException e) {
                    e.printStackTrace();
                    // If another task is already running, the work is closed out as failed and the
                    // listener receives onTerminated instead of onFinish or onError.
                    onFinishWork(false);
                    mStatusListener.onTerminated();
                }
            }
        }, "doBackup").start();

    }

    protected void doRestore(Context context, final String accessToken) {
        mContext = context;

        onPreStartWork(MODE_RESTORE);
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The handler gets the current local messages so it can skip restored items that
                // already exist.
                DataHandler handler = new RestoreSyncDataHandler(mContext, getAllSyncableItems());
                if (null == mTaskManager) {
                    mTaskManager = SyncTaskManager.getInstance();
                }
                AbstractTask task = mTaskManager.obtainSnapShotRestoreTaskV2(new SyncAccount(
                        accessToken), handler, mProgressListener, "sms");
                try {
                    mTaskManager.start(task);
                } catch (TaskAlreadyRunningException e) {
                    e.printStackTrace();
                    onFinishWork(false);
                    mStatusListener.onTerminated();
                }
            }
        }, "doRestore").start();
    }

    private void onPreStartWork(int mode) {
        mIsWorking = true;
        mWorkMode = mode;
        // Uses mContext, which doBackup and doRestore assign just before calling this.
        mContext.sendBroadcast(new Intent("com.welrerio.richmessage.stop_sync_data"));
    }

    private void onFinishWork(boolean isSuccess) {
        mIsWorking = false;
        mIsSucceed = isSuccess;
        // This start-sync broadcast pairs with the stop-sync one sent in onPreStartWork.
        mContext.sendBroadcast(new Intent("com.welrerio.richmessage.start_sync_data"));

        SharedPreferences preferences = mContext.getSharedPreferences(
                "backup.BackupRestoreActivity", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The timestamp is stored whether or not the work succeeded.
        editor.putLong(
                mWorkMode == MODE_BACKUP ? PRE_KEY_LAST_TIME_BACKUP : PRE_KEY_LAST_TIME_RESTORE,
                System.currentTimeMillis());
        editor.apply();
    }

    protected boolean isWorking() {
        return mIsWorking;
    }

    protected int getWorkMode() {
        return mWorkMode;
    }

    protected boolean isSucceed() {
        return mIsSucceed;
    }
}
