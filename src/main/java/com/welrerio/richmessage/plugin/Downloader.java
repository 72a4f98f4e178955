/*
 * Downloads one file over HTTP on a background thread and reports progress, failure and completion
 * to registered listeners. DownloadTask streams the response into a file under the store directory
 * and posts messages to mHandler; the handler updates mStatus and calls the notify methods, so
 * listener callbacks run on the handler's thread. mStatus is shared by both threads: startDownload
 * sets it to downloading, the handler sets completed or failed, and setDownloadStatus with any
 * other value stops the running task after its current chunk. Listeners are cleared after the
 * first completion or failure.
 */
package com.welrerio.richmessage.plugin;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Downloader {
    
    private static String TAG = "Downloader";

    private int mStatus;

    private long mTotalSize;

    private String mDownloadURL;

    private String mStorePath;

    private String mStoreDir;

    private String mName;

    private List<DownloaderListener> mDownloaderListeners;

    private float mCompletePercentage;

    private static final int MSG_DOWNLOADER_UPDATE_SCHEDULE = 0x1111;

    private static final int MSG_DOWNLOADER_COMPLETE = 0x1110;

    private static final int MSG_DOWNLOADER_FAIL = 0x10000;

    private static final int STATE_DOWNLOADING = 1;

    private static final int STATE_COMPLETED = 2;

    private static final int STATE_FAILED = 3;

    private static final String METADATA_FIELD_FILESIZE = "file_size";

    private static final String METADATA_FIELD_DOWNLOADSIZE = "download_size";

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the Downloader, so
     * that thread needs one and receives every message below.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MSG_DOWNLOADER_UPDATE_SCHEDULE:
                    // Progress messages arriving after the status left STATE_DOWNLOADING are
                    // dropped.
                    if (mStatus == STATE_DOWNLOADING) {
                        Bundle data = msg.getData();
                        long file_size = data.getLong(METADATA_FIELD_FILESIZE);    
                        long download_size = data.getLong(METADATA_FIELD_DOWNLOADSIZE);
                        // Listeners hear only values strictly between 0 and 100, so a result of 0
                        // or 100 updates getCompletePercentage without a callback.
                        float newCompletePercentage = PluginUtils.percentage(file_size, download_size);
                        mCompletePercentage = newCompletePercentage;
                        if (newCompletePercentage > 0.0 && newCompletePercentage < 100.0) {
                            notifyDownloadProgressChanged(mName, file_size, download_size);
                        }
                    }
                    break;

                case MSG_DOWNLOADER_FAIL:
                    // notifyDownloadFailed posts this message again; handle it only once
                    if (mStatus != STATE_FAILED) {
                        mStatus = STATE_FAILED;
                        // Set by DownloadTask as "sdcard issue" or "network issue".
                        String fail_reason = msg.getData().getString("fail_reason");
                        notifyDownloadFailed(mName, fail_reason);
                    }
                    break;

                case MSG_DOWNLOADER_COMPLETE:
                    // notifyDownloadCompleted posts this message again; handle it only once
                    if (mStatus != STATE_COMPLETED) {
                        mStatus = STATE_COMPLETED;
                        notifyDownloadCompleted(mName);
                    }
                    break;
            }
        }
    };

    public Downloader(String url, ServerInfo info, String store_path) {
        this.mTotalSize = info.getSize();
        this.mName = info.getName();
        // The URL and store path are plain string joins, so url needs its own trailing slash, and
        // store_path its own trailing separator when the file should sit inside that directory.
        this.mDownloadURL = url + info.getPath();
        this.mStoreDir = store_path.trim();
        this.mStorePath = mStoreDir + info.getFileName(); 

        this.mDownloaderListeners = new ArrayList<DownloaderListener>();
    }

    /**
     * Confirms that the canonical target lies under the directory the store prefix names. Example:
     * store dir "/sdcard/app" without a trailing separator yields the file "/sdcard/appx.apk", so
     * the base falls back to the parent "/sdcard"; an empty dir makes the base the working
     * directory.
     */
    private boolean isInStoreDir(File file) throws IOException {
        File base = new File(mStoreDir.length() == 0 ? "." : mStoreDir);
        if (mStoreDir.length() > 0 && !mStoreDir.endsWith(File.separator)) {
            base = base.getAbsoluteFile().getParentFile();
        }
        String basePath = base.getCanonicalPath();
        // The trailing separator keeps base "/sdcard/app" from matching "/sdcard/apple/x.apk" as a
        // prefix.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Canonical paths resolve ".." and symbolic links, so a file name that climbs out of the
        // base fails the prefix test.
        return file.getCanonicalPath().startsWith(basePath);
    }

    private synchronized void notifyDownloadCompleted(String name) {
        sendMessageToMainActivity(MSG_DOWNLOADER_COMPLETE);
        for (DownloaderListener downloaderListener : mDownloaderListeners) {
            downloaderListener.onDownloadCompleted(name);        
        }
        // Listeners are dropped after the first completion, so one that wants a later download
        // must be added again.
        clearAllDownLoaderListener();
    }

    private void sendMessageToMainActivity(int message) {
        Message msg = mHandler.obtainMessage();
        msg.what = message;
        
        Bundle data = new Bundle();
        msg.setData(data);
                         
        mHandler.sendMessage(msg);
    }

    public synchronized void notifyDownloadProgressChanged(String name, long file_size,
            long download_size) {
        for (DownloaderListener downloaderListener : mDownloaderListeners) {
            downloaderListener.onDownloadProgressChanged(name, file_size, download_size);
        }
    }

    public synchronized void notifyDownloadFailed(String name, String fail_reason) {
        sendMessageToMainActivity(MSG_DOWNLOADER_FAIL);
        for (DownloaderListener downloaderListener : mDownloaderListeners) {
            downloaderListener.onDownloadFailed(name, fail_reason);
        }
        clearAllDownLoaderListener();
    }
    
    public float getCompletePercentage() {
        return mCompletePercentage;
    }
    
    /**
     * Setting anything but STATE_DOWNLOADING while a task runs makes it return after its current
     * chunk without posting any message, so listeners hear nothing for that stop.
     */
    public synchronized void setDownloadStatus(int status) {
        mStatus = status;
    }
    
    public synchronized int getDownloadStatus() {
        return mStatus;
    }
 
    public synchronized void addDownLoaderListener(DownloaderListener downloaderListener) {
        // Duplicates are ignored, so a listener is called once per event however often it is
        // added.
        if (!mDownloaderListeners.contains(downloaderListener)) {
            mDownloaderListeners.add(downloaderListener);
        }
    }
    
    public synchronized void removeDownLoaderListener(DownloaderListener downloaderListener) {
        if (mDownloaderListeners.contains(downloaderListener)) {
            mDownloaderListeners.remove(downloaderListener);
        }       
    }
   
    private synchronized void clearAllDownLoaderListener() {
        mDownloaderListeners.clear();        
    }

    /**
     * A call while downloading does nothing; any other call starts a fresh DownloadTask whose
     * downloadedSize begins at 0, so a restart fetches from the beginning.
     */
    public void startDownload() {
        if (mStatus != STATE_DOWNLOADING) {
            mStatus = STATE_DOWNLOADING;
            new DownloadTask().start();
        }
    }

    public class DownloadTask extends Thread {

        /**
         * Bytes written so far by this task; it sets the Range offset and the write position and
         * feeds progress messages.
         */
        private long downloadedSize = 0;

        private long preTime;

        @Override
        public void run() {

            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                
                // Baseline for the 500 ms progress throttle in download().
                preTime = SystemClock.elapsedRealtime();
                
                boolean isSuccess = download();
                
                // Only success is posted here; download() posts its own failure messages, and a
                // stop through setDownloadStatus posts nothing.
                if (isSuccess) {
                    mHandler.sendEmptyMessage(MSG_DOWNLOADER_COMPLETE);
                }
            } else {
                Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_FAIL);
                
                Bundle data = new Bundle();
                data.putString("fail_reason", "sdcard issue");
                msg.setData(data);       
                 
                msg.sendToTarget();
            }
        }

        /**
         * Synchronized on the task, not on the Downloader; returns true only when the stream
         * reached its end and every close succeeded.
         */
        private synchronized boolean download() {

            HttpURLConnection conn = null;

            RandomAccessFile raf = null;

            InputStream is = null;

            try {
                URL url = new URL(mDownloadURL);

                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("GET");
                conn
                        .setRequestProperty("Accept",
                                        "image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
                conn.setRequestProperty("Accept-Language", "zh-CN");

                conn.setRequestProperty("Referer", mDownloadURL);
                conn.setRequestProperty("Charset", "UTF-8");
                // For a new task downloadedSize is 0, so the request starts at the file's first
                // byte.
                conn.setRequestProperty("Range", "bytes=" + downloadedSize);
                conn
                        .setRequestProperty("User-Agent",
                                        "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 5.2; Trident/4.0; .NET CLR 1.1.4322; .NET CLR 2.0.50727; .NET CLR 3.0.04506.30; .NET CLR 3.0.4506.2152; .NET CLR 3.5.30729)");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();

                int responseCode = conn.getResponseCode();
                // 200 and 206 are both accepted because a server may ignore the Range header and
                // send the whole body.
                if (responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                    is = conn.getInputStream();
                } else {
                    Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_FAIL);
                                        
                    Bundle data = new Bundle();
                    data.putString("fail_reason", "network issue");
                    msg.setData(data);
                    
                    msg.sendToTarget();
                    
                    Log.d(TAG, "Connection error, responseCode: " + responseCode);
                    return false;
                }

                File file = new File(mStorePath);
                if (!isInStoreDir(file)) {
                    // Caught by the handler below, so a rejected path is reported with the
                    // "network issue" reason.
                    throw new IOException("Invalid file name: " + mStorePath);
                }
                File parent = file.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
                // Any earlier file at the path is replaced, which matches writing from offset 0.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();

                byte[] buf = new byte[4096];
                int len = 0;

                // Mode "rwd" writes each chunk's content synchronously to the storage device
                // before write returns.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(downloadedSize);

                while ((len = is.read(buf, 0, buf.length)) != -1) {
                    raf.write(buf, 0, len);
                    downloadedSize += len;

                    // Read under the Downloader lock, the same lock setDownloadStatus takes, so a
                    // stop request is seen after the next chunk.
                    synchronized (Downloader.this) {
                        
                        if (mStatus != STATE_DOWNLOADING)
                            return false;
                    }

                    long curTime = SystemClock.elapsedRealtime();

                    // At most one progress message per 500 ms: with preTime 1000, a chunk at 1400
                    // sends none, and one at 1600 sends and moves preTime to 1600.
                    if (curTime - preTime > 500) {
                        preTime = curTime;
                        Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_UPDATE_SCHEDULE);
                        
                        Bundle data = new Bundle();
                        // The total is the ServerInfo size from the constructor, not a length
                        // reported by the server.
                        data.putLong(METADATA_FIELD_FILESIZE, mTotalSize);
                        data.putLong(METADATA_FIELD_DOWNLOADSIZE, downloadedSize);
                        msg.setData(data);
 
                        msg.sendToTarget();
                    }
                }
                return true;

            } catch (Exception e1) {

                // Any exception, including a malformed URL, an I/O error or a path rejection, is
                // reported as "network issue".
                Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_FAIL);
                
                Bundle data = new Bundle();
                data.putString("fail_reason", "network issue");
                msg.setData(data);
                msg.sendToTarget();
                
                e1.printStackTrace();
                Log.e(TAG, "Exception1: " + e1.toString());
                return false;

            } finally {
                // Closing runs on every exit path, including the early returns above.
                try {
                    if (is != null) {
                        is.close();
                    }

                    if (raf != null) {
                        raf.close();
                    }

                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e2) {
                    Message msg = Message.obtain(mHandler, MSG_DOWNLOADER_FAIL);
                                        
                    Bundle data = new Bundle();
                    data.putString("fail_reason", "network issue");
                    msg.setData(data);
                    
                    msg.sendToTarget();
                    
                    Log.e(TAG, "Exception2: " + e2.toString());
                    // Returning from finally replaces the try block's result, so a close failure
                    // after a full read turns success into failure and posts MSG_DOWNLOADER_FAIL.
                    return false;
                }

            }
        }
    }

    /**
     * Callbacks reached through mHandler run on its thread and only while the listener stays
     * registered; file_size and download_size are the byte counts from the progress message.
     */
    public static interface DownloaderListener {
        
        public void onDownloadCompleted(String name);

        public void onDownloadProgressChanged(String name, long file_size, long download_size);

        public void onDownloadFailed(String name, String fail_reason);
    }
}
