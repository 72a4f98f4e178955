/*
 * Turns the download callbacks for one plugin APK into status notifications and, on success,
 * launches the package installer. Each listener method packs its arguments into a Bundle and posts
 * a Message to mHandler, so all notification work runs on the handler's thread. The handler
 * updates mInfo's download status, rewrites the single DownloadInfo and passes it to
 * MessagingNotification. On completion it also changes the permissions of the file at mFilePath
 * and starts an install activity for it.
 */
package com.welrerio.richmessage.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.MessageUtils;

import java.io.File;

public class UpdateNotification implements Downloader.DownloaderListener {
    /**
     * Message codes for mHandler; each listener method sends exactly one of them.
     */
    public static final int MSG_DOWNLOADER_COMPLETE = 0x1110;
    public static final int MSG_DOWNLOADER_UPDATE_SCHEDULE = 0x1111;
    public static final int MSG_DOWNLOADER_FAIL = 0x10000;
    private static String TAG = "UpdateNotification";

    private Context mContext;
    /**
     * One DownloadInfo is reused for every update, so progress, success and failure all rewrite
     * the same notification state.
     */
    private DownloadInfo mNotifyInfo;

    private String mFilePath;
    private PluginInfo mInfo;
    private boolean mAutoInstall;

    public UpdateNotification(Context context, String filePath, PluginInfo info, boolean autoInstall) {
        mContext = context;
        mNotifyInfo = new DownloadInfo();

        mFilePath = filePath;
        mInfo = info;
        mAutoInstall = autoInstall;
    }

    /**
     * Builds an ACTION_VIEW intent for the APK with the package-archive MIME type. Both chmod runs
     * finish before the intent is returned, so the permissions are set before the installer opens
     * the file. FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity
     * Context.
     */
    private Intent prepareInstallIntent() {
        Intent install = new Intent(Intent.ACTION_VIEW);
        File apk = new File(mFilePath);

        // make the downloaded apk accessible to the package installer
        String[] chmodExec = new String[] {
                "chmod", "705", mFilePath
        };
        MessageUtils.exec(chmodExec);
        String[] chmodRead = new String[] {
                "chmod", "604", mFilePath
        };
        MessageUtils.exec(chmodRead);
        install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return install;
    }

    /**
     * A Handler built without a Looper argument binds to the Looper of the thread that constructs
     * this object, so that thread must have one, and every message below is handled there.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String name = bundle.getString("name");
            switch (msg.what) {
                case MSG_DOWNLOADER_COMPLETE:
                    // Download status codes used in this handler: 1 while in progress, 2 when
                    // complete, 3 on failure.
                    mInfo.setDownloadStatus(2);

                    String title = mContext.getString(R.string.downloading_success, name);
                    MessageUtils.showMessage(mContext, title);
                    Intent intent = prepareInstallIntent();

                    mNotifyInfo.updateTitle(title);
                    mNotifyInfo.updateText("100%");
                    mNotifyInfo.updateIconId(android.R.drawable.stat_sys_download_done);
                    mNotifyInfo.updateCanClear(true);
                    mNotifyInfo.updateCancelPrev(true);
                    mNotifyInfo.updateShowProgress(false);
                    // The same install intent is attached to the notification and also started at
                    // once, so the user can reopen the installer from the notification.
                    mNotifyInfo.startInstallApk(intent);
                    MessagingNotification.notifyUserAboutDownload(mContext, mNotifyInfo);

                    mContext.startActivity(intent);

                    Log.d(TAG, "MSG_DOWNLOADER_COMPLETE");
                    break;
                case MSG_DOWNLOADER_UPDATE_SCHEDULE:
                    mInfo.setDownloadStatus(1);
                    long fileSize = bundle.getLong("file_size");
                    long downloadSize = bundle.getLong("download_size");
                    // The value from PluginUtils.percentage is multiplied by 100 and truncated by
                    // the int cast, so 0.996 becomes 99.
                    float percentage = PluginUtils.percentage(fileSize, downloadSize);

                    title = mContext.getString(R.string.downloading_plugin, name);
                    mNotifyInfo.updateTitle(title);
                    mNotifyInfo.updateText("");
                    mNotifyInfo.updateIconId(android.R.drawable.stat_sys_download);
                    mNotifyInfo.updatePercent((int) (100.0f * percentage));
                    // Progress updates keep the previous notification and leave the progress bar
                    // visible, unlike the completion and failure updates.
                    mNotifyInfo.updateCancelPrev(false);
                    mNotifyInfo.updateShowProgress(true);
                    MessagingNotification.notifyUserAboutDownload(mContext, mNotifyInfo);

                    break;
                case MSG_DOWNLOADER_FAIL:
                    mInfo.setDownloadStatus(3);

                    // known error codes are replaced by their localized text
                    String error = bundle.getString("error");
                    if (error.equals("network issue")) {
                        error = mContext.getString(R.string.network_issue);
                    } else if (error.equals("sdcard issue")) {
                        error = mContext.getString(R.string.sdcard_issue);
                    } else if (error.equals("unknown issue")) {
                        error = mContext.getString(R.string.unknown_issue);
                    }

                    // Error strings not matched above reach the notification exactly as the
                    // downloader sent them.
                    title = mContext.getString(R.string.plugin_download_fail);
                    mNotifyInfo.updateTitle(title);
                    mNotifyInfo.updateText(error);
                    mNotifyInfo.updateIconId(R.drawable.ic_fail);
                    mNotifyInfo.updateCanClear(true);
                    mNotifyInfo.updateCancelPrev(true);
                    mNotifyInfo.updateShowProgress(false);
                    MessagingNotification.notifyUserAboutDownload(mContext, mNotifyInfo);

                    Log.d(TAG, "MSG_DOWNLOADER_FAIL: " + error);
                    break;
            }
        }
    };

    @Override
    public void onDownloadCompleted(final String name) {
        // obtainMessage reuses a pooled Message. The name travels in the Bundle because the
        // handler reads every value from msg.getData().
        Message msg = mHandler.obtainMessage(MSG_DOWNLOADER_COMPLETE);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDownloadProgressChanged(final String name, long fileSize, long downloadSize) {
        // The raw sizes are sent as they are, and the handler turns them into a percentage.
        Message msg = mHandler.obtainMessage(MSG_DOWNLOADER_UPDATE_SCHEDULE);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putLong("file_size", fileSize);
        bundle.putLong("download_size", downloadSize);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        Log.d(TAG, "onDownloadProgressChanged: fileSize " + fileSize + " downloadSize: "
                + downloadSize);
    }

    @Override
    public void onDownloadFailed(final String name, final String error) {
        Message msg = mHandler.obtainMessage(MSG_DOWNLOADER_FAIL);
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("error", error);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
