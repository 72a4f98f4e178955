/*
 * Screen that starts and follows cloud backup and restore of conversations, using a shared
 * SyncProxy that does the work and reports back through the SyncStatusListener callbacks. Button
 * taps check login first, then either open a conversation picker whose result starts a backup or
 * start a restore directly. Progress, finish and error callbacks post messages to one Handler,
 * which updates the counts, button labels, toast and a status notification described by a single
 * NotifyInfo. Local counts refresh when the message summary provider changes, and cloud counts
 * refresh after login, on resume and after a backup. Because the proxy is shared, a job can
 * outlive the screen, and onCreate rebuilds the busy state when a job is already running.
 */
package com.welrerio.richmessage.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.welrerio.account.login.service.AccountService;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.util.ThemeManager;
import com.welrerio.syncclient.task.BaseListenerResult;
import com.welrerio.syncclient.task.Statistics;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BackupRestoreActivity extends Activity implements SyncProxy.SyncStatusListener {
    public final static String BACKUP_PREFERENCES_NAME = "backup."
            + BackupRestoreActivity.class.getSimpleName();

    private final static int HANDLER_SET_LOCAL_COUNT = 1;
    private final static int HANDLER_SET_CLOUD_COUNT = 2;
    private final static int HANDLER_REFRESH_UI = 3;
    private final static int HANDLER_NOTIFY_USER_TOAST = 4;
    private final static int HANDLER_UPDATE_PROGRESS_BAR = 5;
    private final static int HANDLER_UPDATE_NOTIFICATION = 6;

    private static final int LAUNCH_PICK_CONVERSATIONS = 1;
    private static final int WORKING_STARTING = 1;
    private static final int WORKING_SUCCEED = 2;
    private static final int WORKING_FAILED = 3;

    private ThemeManager mThemeManager;
    private Button mBackup;
    private Button mRestore;
    private TextView mLocalCount;
    private TextView mCloudCount;
    private TextView mBackupState;
    private TextView mRestoreState;
    private Context mContext;
    private AccountService mLoginService;
    private SyncProxy mSyncProxy;
    private String mTicket;
    private SharedPreferences mPreferences;

    private Toast mToast;
    private NotifyInfo mNotifyInfo;

    /**
     * Created during field initialisation, so it is bound to the thread that builds the activity;
     * callbacks funnel all view and notification changes through it.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_SET_LOCAL_COUNT:
                if (mLocalCount != null) {
                    // arg1 carries the count; the backup button is enabled only when there is at
                    // least one local item, so a count of 0 disables it.
                    mLocalCount.setText(msg.arg1 + "");
                }
                if (mBackup != null) {
                    mBackup.setEnabled(msg.arg1 > 0);
                }
                break;
            case HANDLER_SET_CLOUD_COUNT:
                if (mCloudCount != null) {
                    mCloudCount.setText(msg.arg1 + "");
                }
                if (mRestore != null) {
                    mRestore.setEnabled(msg.arg1 > 0);
                }
                break;
            case HANDLER_REFRESH_UI:
                // work mode 1 is backup, 2 is restore
                if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
                    // Only a backup changes what is stored in the cloud, so the cloud count is
                    // refetched only after a backup, while the local count is refetched after
                    // either job.
                    mSyncProxy.getCloudCount(mContext, mTicket, mHandler, HANDLER_SET_CLOUD_COUNT);
                }
                mSyncProxy.getLocalCount(mContext, mHandler, HANDLER_SET_LOCAL_COUNT);
                // The finished job's outcome drives the button label, and updateTextView then
                // reloads the last-run times.
                final int state = mSyncProxy.isSucceed() ? WORKING_SUCCEED : WORKING_FAILED;
                updateButtonView(state);
                updateTextView();
                break;
            case HANDLER_NOTIFY_USER_TOAST:
                // One Toast is reused, so a new message replaces the visible text instead of
                // queuing another toast behind it.
                if (mToast == null) {
                    mToast = Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG);
                } else {
                    mToast.setText((String) msg.obj);
                    mToast.setDuration(Toast.LENGTH_LONG);
                }
                mToast.show();
                break;
            case HANDLER_UPDATE_PROGRESS_BAR:
                // arg1 is the percent from onProgress, already limited to 1..100 there; cancelPrev
                // is cleared for each progress update, whereas the final notification sets it.
                mNotifyInfo.updatePercent(msg.arg1);
                mNotifyInfo.updateCancelPrev(false);
                MessagingNotification.notifyUserInfo(mContext, mNotifyInfo);
                break;

            case HANDLER_UPDATE_NOTIFICATION:
                String title;
                int iconId;
                // Title and icon come from the mode and outcome; msg.obj is the text built by
                // handleSuccess or handleError.
                if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
                    if (mSyncProxy.isSucceed()) {
                        title = getString(R.string.backup_succeed);
                        iconId = android.R.drawable.stat_sys_upload_done;
                    } else {
                        title = getString(R.string.backup_failed);
                        iconId = R.drawable.ic_fail;
                    }
                } else {
                    if (mSyncProxy.isSucceed()) {
                        title = getString(R.string.restore_succeed);
                        iconId = android.R.drawable.stat_sys_download_done;
                    } else {
                        title = getString(R.string.restore_failed);
                        iconId = R.drawable.ic_fail;
                    }
                }
                mNotifyInfo.updateTitle(title);
                mNotifyInfo.updateText((String) msg.obj);
                mNotifyInfo.updateIconId(iconId);
                // The final notification can be cleared and drops the progress bar, unlike the one
                // built in onWorkingStart.
                mNotifyInfo.updateCanClear(true);
                mNotifyInfo.updateCancelPrev(true);
                mNotifyInfo.updateShowProgress(false);
                MessagingNotification.notifyUserInfo(mContext, mNotifyInfo);
                break;
            }
        }

    };
    /**
     * Delivered on mHandler; local counts are not refetched while a job runs, so a count taken
     * mid-job does not overwrite the result-driven refresh.
     */
    ContentObserver mObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (!mSyncProxy.isWorking()) {
                Log.v("Backup_Restore", "receive new message, refresh local count..");
                mSyncProxy.getLocalCount(mContext, mHandler, HANDLER_SET_LOCAL_COUNT);
            }
        }
    };
    private AccountService.IOnAccountLogin mAccountLogin = new AccountService.IOnAccountLogin() {
        @Override
        public void onAccountLogin(boolean isSuccess, AccountService.AccountSessionData data) {
            // A failed login does nothing, leaving the ticket and cloud count as they were.
            if (isSuccess) {
                mTicket = data.getSessionId();
                if (!mSyncProxy.isWorking()) {
                    mSyncProxy.getCloudCount(mContext, mTicket,
                            mHandler, HANDLER_SET_CLOUD_COUNT);
                }
            }
        }
    };
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Order matters: without a login nothing else happens, and while a job runs neither
            // button starts a second one.
            if (!mLoginService.isAccountLogin()) {
                mLoginService.login(mAccountLogin);
            } else if (mSyncProxy.isWorking()) {
                String info;
                if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
                    info = getString(R.string.backup_ongoing);
                } else {
                    info = getString(R.string.restore_ongoing);
                }
                Message message = Message.obtain(mHandler, HANDLER_NOTIFY_USER_TOAST, info);
                // Removing the pending toast and delaying the new one by 100 ms means a burst of
                // taps shows a single toast.
                mHandler.removeMessages(HANDLER_NOTIFY_USER_TOAST);
                mHandler.sendMessageDelayed(message, 100);
            } else if (v == mBackup) {
                // Backup first goes through the picker, and the job starts in onActivityResult;
                // restore has no selection step.
                Intent intent = new Intent(mContext, PickConversationActivity.class);
                startActivityForResult(intent, LAUNCH_PICK_CONVERSATIONS);
                MobclickAgent.onEvent(mContext, "Backup number");
            } else if (v == mRestore) {
                startRestore();
                MobclickAgent.onEvent(mContext, "Restore number");
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mThemeManager = ThemeManager.getInstance();
        getWindow().setWindowAnimations(R.style.LeftRightAnimationActivityStyle);
        getWindow().setBackgroundDrawable(mThemeManager.getThemeDrawable("backup_background_color"));
        setContentView(R.layout.backup_restore_activity);

        ImageView imageView = (ImageView) findViewById(R.id.image_title);
        // The images are themed, not set from the layout, so each takes its drawable from
        // ThemeManager by key.
        imageView.setBackgroundDrawable(mThemeManager.getThemeDrawable("backup_cloud"));
        imageView = (ImageView) findViewById(R.id.local_count_image);
        imageView.setBackgroundDrawable(mThemeManager.getThemeDrawable("backup_icon_local"));
        imageView = (ImageView) findViewById(R.id.cloud_count_image);
        imageView.setBackgroundDrawable(mThemeManager.getThemeDrawable("backup_icon_cloud"));

        mContext = this;
        mSyncProxy = SyncProxy.getInstance();
        // The proxy is shared, so this screen claims the callbacks even if an earlier instance
        // registered itself.
        mSyncProxy.setStatusListener(this);
        mLocalCount = (TextView) findViewById(R.id.local_count);
        mCloudCount = (TextView) findViewById(R.id.cloud_count);
        mLocalCount.setTextColor(mThemeManager.getThemeColor("backup_color"));
        mCloudCount.setTextColor(mThemeManager.getThemeColor("backup_color"));

        mBackup = (Button) findViewById(R.id.backup);
        mRestore = (Button) findViewById(R.id.restore);
        mBackup.setTextColor(mThemeManager.getButtonTextColors());
        mRestore.setTextColor(mThemeManager.getButtonTextColors());
        mBackup.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        mRestore.setBackgroundDrawable(mThemeManager.getThemeDrawable("art_screen_bottom_button"));
        mBackup.setOnClickListener(mClickListener);
        mRestore.setOnClickListener(mClickListener);

        mBackupState = (TextView) findViewById(R.id.backup_state);
        mRestoreState = (TextView) findViewById(R.id.restore_state);

        mLoginService = new AccountService(this);
        mPreferences = getPreferences(MODE_PRIVATE);
        // notifyForDescendants is false, so only changes reported on the summary URI itself
        // trigger mObserver.
        getContentResolver().registerContentObserver(TelephonyConstant.MessageSummary.CONTENT_URI, false, mObserver);

        // NotifyInfo's constructor reads mContext, so it must be created after mContext is
        // assigned above.
        mNotifyInfo = new NotifyInfo();
        // A job started from an earlier instance may still be running; this restores its button
        // label and notification title and icon so later progress updates show the right text.
        if (mSyncProxy.isWorking()) {
            String title;
            int iconId;
            if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
                title = getString(R.string.backup_ongoing);
                iconId = android.R.drawable.stat_sys_upload;
            } else {
                title = getString(R.string.restore_ongoing);
                iconId = android.R.drawable.stat_sys_download;
            }
            mNotifyInfo.updateIconId(iconId);
            mNotifyInfo.updateTitle(title);

            updateButtonView(WORKING_STARTING);
        }
        updateTextView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a login the cloud count shows 0; otherwise the cached count shows at once and a
        // fresh query replaces it unless a job is running.
        if (!mLoginService.isAccountLogin()) {
            mCloudCount.setText("0");
        } else {
            int cloudCount = mPreferences.getInt("pre_key_cloud_count", 0);
            mCloudCount.setText(cloudCount + "");
            // Reads the ticket again on each resume, so later jobs started from this screen use
            // the current session.
            mTicket = mLoginService.getSessionId();
            if (!mSyncProxy.isWorking()) {
                mSyncProxy.getCloudCount(mContext, mTicket, mHandler, HANDLER_SET_CLOUD_COUNT);
            }
        }
        mSyncProxy.getLocalCount(mContext, mHandler, HANDLER_SET_LOCAL_COUNT);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getContentResolver().unregisterContentObserver(mObserver);
        // A running job keeps reporting here so that its notification still updates; a new job
        // takes the screen that starts it as its listener.
        if (!mSyncProxy.isWorking()) {
            mSyncProxy.setStatusListener(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, starts nothing.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
            case LAUNCH_PICK_CONVERSATIONS:
                startBackup(data);
                break;
            default:
                break;
            }
        }
    }

    private void startBackup(Intent data) {
        // The picker returns the chosen thread ids as strings under the "threadIds" key, and they
        // are passed on as the backup selection.
        ArrayList<String> threadIds = data.getStringArrayListExtra("threadIds");
        // The listener is set again before each job because another instance of this screen may
        // have taken or cleared it since onCreate.
        mSyncProxy.setStatusListener(this);
        mSyncProxy.doBackup(mContext, mTicket, threadIds);
        onWorkingStart();
    }

    private void startRestore() {
        mSyncProxy.setStatusListener(this);
        mSyncProxy.doRestore(mContext, mTicket);
        onWorkingStart();
    }

    private void onWorkingStart() {
        updateButtonView(WORKING_STARTING);

        String title;
        int iconId;
        if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
            title = getString(R.string.backup_ongoing);
            iconId = android.R.drawable.stat_sys_upload;
        } else {
            title = getString(R.string.restore_ongoing);
            iconId = android.R.drawable.stat_sys_download;
        }
        // We should reset all info
        mNotifyInfo.updateIconId(iconId);
        mNotifyInfo.updateTitle(title);
        // Clearing text and percent and making the notification sticky keeps the previous job's
        // final message from showing under the new title.
        mNotifyInfo.updateText(null);
        mNotifyInfo.updatePercent(0);
        mNotifyInfo.updateCanClear(false);
        mNotifyInfo.updateShowProgress(true);

        MessagingNotification.notifyUserInfo(mContext, mNotifyInfo);
    }

    private void handleSuccess(Statistics statistics) {
        // Each listed result code picks a string resource; any other code logs and returns without
        // posting a notification.
        int resultCode = statistics.getResult();
        String info;
        switch (resultCode) {
        case 101:
            info = getString(R.string.resule_code_ok_no_need_backup);
            break;
        case 102:
            info = getString(R.string.result_code_ok_no_need_restore);
            break;
        case 103:
            info = getString(R.string.result_code_ok_backup_all, statistics.getInputBackupCount());
            break;
        case 104:
            info = getString(R.string.result_code_ok_backup_part, statistics.getRealBackupCount());
            break;
        case 105:
            info = getString(R.string.result_code_ok_restore_all, statistics.getRealRestoreCount());
            break;
        case 106:
            int total = mPreferences.getInt("pre_key_cloud_count", 0);
            // The cached cloud count stands in for the restore total, so with 50 cached and 47
            // restored the message reports 47 restored and 3 failed.
            int fail = total - statistics.getRealRestoreCount();
            info = getString(R.string.result_code_ok_restore_part,
                    statistics.getRealRestoreCount(), fail);
            break;
        default:
            Log.d("Backup_Restore", "No notify, resultCode: " + resultCode);
            return;
        }

        Message message = Message.obtain(mHandler, HANDLER_UPDATE_NOTIFICATION, info);
        // Posted 300 ms late, while onFinish posts HANDLER_REFRESH_UI at once, so the refresh
        // normally runs before this notification.
        mHandler.sendMessageDelayed(message, 300);
    }

    /**
     * The message is prefixed with the backup or restore string. Any work mode other than MODE_RESTORE uses
     * the backup prefix.
     */
    private void handleError(int errorCode) {
        String pre = getString(R.string.backup);
        if (mSyncProxy.getWorkMode() == SyncProxy.MODE_RESTORE) {
            pre = getString(R.string.restore);
        }
        // The prefix and the reason are joined with no separator; unknown codes are formatted into
        // a generic string that includes the number.
        StringBuilder builder = new StringBuilder(pre);
        String info;
        switch (errorCode) {
        case BaseListenerResult.RESULT_CODE_INVALID_TICKET:
            info = getString(R.string.error_code_invalid_ticket);
            break;
        case BaseListenerResult.RESULT_CODE_USER_CANCEL:
            info = getString(R.string.error_code_user_cancel);
            break;
        case BaseListenerResult.RESULT_CODE_SERVER_FAILED:
            info = getString(R.string.error_code_bad_server);
            break;
        case BaseListenerResult.RESULT_CODE_NETWORK_ERROR:
            info = getString(R.string.error_code_network_error);
            break;
        default:
            info = getString(R.string.error_code_unknown, errorCode);
            break;
        }
        builder.append(info);
        Message message = Message.obtain(mHandler, HANDLER_UPDATE_NOTIFICATION, builder.toString());
        // Sent immediately, so it is queued ahead of the HANDLER_REFRESH_UI message that onError
        // posts next.
        message.sendToTarget();
    }

    private void updateButtonView(int workStatus) {
        // Only the button for the current mode is relabelled; a status outside the three known
        // values leaves the string null and the label unchanged.
        if (mSyncProxy.getWorkMode() == SyncProxy.MODE_BACKUP) {
            String backup = null;
            switch (workStatus) {
            case WORKING_STARTING:
                backup = getString(R.string.backup_ongoing);
                break;
            case WORKING_SUCCEED:
                backup = getString(R.string.backup_succeed);
                break;
            case WORKING_FAILED:
                backup = getString(R.string.backup_failed);
                break;
            }
            if (!TextUtils.isEmpty(backup)) {
                mBackup.setText(backup);
            }
        } else {
            String restore = null;
            switch (workStatus) {
            case WORKING_STARTING:
                restore = getString(R.string.restore_ongoing);
                break;
            case WORKING_SUCCEED:
                restore = getString(R.string.restore_succeed);
                break;
            case WORKING_FAILED:
                restore = getString(R.string.restore_failed);
                break;
            }
            if (!TextUtils.isEmpty(restore)) {
                mRestore.setText(restore);
            }
        }
    }

    private void updateTextView() {
        // Formats with the default locale and time zone, to minute precision.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String backup = null;
        long time = mPreferences.getLong("pre_key_last_time_backup", 0);
        // A stored time of 0 means the job never ran; the null string then clears the label rather
        // than showing an old date.
        if (time > 0) {
            String v = format.format(new Date(time));
            backup = getString(R.string.last_time_backup, v);
        }
        String restore = null;
        time = mPreferences.getLong("pre_key_last_time_restore", 0);
        if (time > 0) {
            String v = format.format(new Date(time));
            restore = getString(R.string.last_time_restore, v);
        }

        mBackupState.setText(backup);
        mRestoreState.setText(restore);
    }

    @Override
    public void onTerminated() {
        Log.v("Backup_Restore", " on terminated");
    }

    @Override
    public void onProgress(int step, String stepMessage, int percent, Object obj) {
        Log.v("Backup_Restore", "-----on progress " + step + "  " + stepMessage + "  " + percent + "  "
                + obj);
        // Percent values of 0 or below and above 100 are dropped, so only real progress moves the
        // notification bar.
        if (percent > 0 && percent <= 100) {
            Message message = Message.obtain(mHandler, HANDLER_UPDATE_PROGRESS_BAR, percent, 0);
            message.sendToTarget();
        }
    }

    @Override
    public void onFinish(Statistics stat) {
        Log.v("Backup_Restore", " on finish, input backup count: " + stat.getInputBackupCount()
                + " ,real backup count: " + stat.getRealBackupCount()
                + " ,result status: " + stat.result);
        // The success notification is scheduled before the refresh message, although its delay
        // makes it run after the refresh.
        handleSuccess(stat);

        Message message = Message.obtain(mHandler, HANDLER_REFRESH_UI);
        message.sendToTarget();
    }

    @Override
    public void onError(final int errorCode, String errorMsg) {
        Log.v("Backup_Restore", "  onError, error code: " + errorCode + " ,error msg: " + errorMsg);
        handleError(errorCode);

        Message message = Message.obtain(mHandler, HANDLER_REFRESH_UI);
        message.sendToTarget();
    }

    /**
     * Inner (non-static) class, because the constructor uses the outer mContext to build an intent
     * that reopens this screen; the public fields hold the notification state passed to
     * MessagingNotification.
     */
    public class NotifyInfo {
        public int id = 100533;
        public int iconId;
        public Intent intent;
        public String title;
        public String text = null;
        public int percent = 0;
        public boolean canClear = false;
        /**
         * Defaults start with a progress bar, not clearable, with cancelPrev set; onWorkingStart
         * and the handler overwrite these on each stage.
         */
        public boolean cancelPrev = true;
        public boolean showProgress = true;

        public NotifyInfo() {
            intent = new Intent(mContext, BackupRestoreActivity.class);
        }

        public void updateIconId(int iconId) {
            this.iconId = iconId;
        }

        public void updateTitle(String title) {
            this.title = title;
        }

        public void updateText(String text) {
            this.text = text;
        }

        public void updatePercent(int percent) {
            this.percent = percent;
        }

        public void updateCanClear(boolean canClear) {
            this.canClear = canClear;
        }

        public void updateCancelPrev(boolean cancelPrev) {
            this.cancelPrev = cancelPrev;
        }

        public void updateShowProgress(boolean showProgress) {
            this.showProgress = showProgress;
        }
    }
}
