/*
 * Background service that downloads received IM attachments one at a time. Each start intent
 * carries a message Uri; its row is marked sr_stat 132 and the Uri is queued on a handler thread.
 * After every message it handles, that thread starts a DownloadThread if none is running and a
 * mobile or Wi-Fi network is available. The download thread takes the head of the queue, fetches
 * the row's http file_uri, writes the outcome back to the row and posts a completion that lets the
 * handler start the next download; an empty queue stops the service. A four-minute delayed message
 * abandons a stuck download, and a connectivity receiver re-marks queued rows with 132 and retries
 * when the network returns.
 */
package com.welrerio.richmessage.xmessage.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.welrerio.notification.LinxSettings;
import com.welrerio.richmessage.R;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.xmessage.ImFileInfo;
import com.welrerio.richmessage.xmessage.ImTransportUtils;

import java.io.File;
import java.util.ArrayList;

public class ImDownloadService extends Service {
	private static final String TAG = "ImDownloadService";
	private ConnectivityManager mConnMgr;
	private ConnectivityBroadcastReceiver mReceiver;
	private DownloadThread mThread;
	/**
	 * Shared by the handler thread, the download thread and the main-thread receiver, so every
	 * access synchronizes on the list itself; the contains check keeps each Uri in it at most
	 * once.
	 */
	private ArrayList<Uri> mDownloadingQueue = new ArrayList<Uri>();
	private DownloadServiceHandler mServiceHandler;
	public static final String DOWN_FILE_URI = "file_path";
    public static final String MESSAGE_URI = "uri";
	/**
	 * 4 × 60 × 1000 = 240000 ms.
	 */
	private static final int TIMEOUT_ALARM_INTERVAL = 4 * 60 * 1000; //4min
	
	private static final int TOAST_NONE = -1;
	private static final int TOAST_MSG_QUEUED = 1;
	private static final int TOAST_DOWNLOAD_LATER = 2;
	private static final int TOAST_DOWNLOAD_FAIL = 4;
	
	private static final int EVENT_DOWNLOAD_FILE = 1;
	private static final int EVENT_DOWNLOAD_COMPLETE = 2;
	private static final int EVENT_DOWNLOAD_TIMEOUT = 3;
	private static final int EVENT_CONNECTIVITY_CHANGE_TO_AVAILABLE = 4;
	
	/**
	 * mConnMgr is first assigned here and isNetworkAvailable needs it; the receiver only reaches
	 * that call once the queue is non-empty, which follows a start command. Even offline the Uri
	 * is still queued, with only a download-later toast shown.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d(TAG, "onStartCommand intent:" + intent.toString());
			Log.d(TAG, "onStartCommand downloadlist size:" + mDownloadingQueue.size());
			mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!isNetworkAvailable()) {
				onNetworkUnavailable(2);
			}
			launchTransaction(intent);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mServiceHandler = new DownloadServiceHandler(handlerThread.getLooper());
		mReceiver = new ConnectivityBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mServiceHandler.getLooper().quit();
		unregisterReceiver(mReceiver);
	}
	
	/**
	 * Only type 2 maps to a toast, the download-later message; other types do nothing.
	 */
	private void onNetworkUnavailable(int type) {
		int toastType = TOAST_NONE;
		if (type == 2) {
			toastType = TOAST_DOWNLOAD_LATER;
		}
		if (toastType != TOAST_NONE) {
			mToastHandler.sendEmptyMessage(toastType);
		}
	}
	
	private boolean isNetworkAvailable() {
		NetworkInfo netinfo = mConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo netinfoWifi = null;
		netinfoWifi = mConnMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ((netinfo != null && netinfo.isAvailable())
				|| (netinfoWifi != null && netinfoWifi.isAvailable()));
	}
	
	/**
	 * Created by the no-argument constructor while the service is being constructed, so it is
	 * bound to the main looper and toasts show there even when posted from the download thread.
	 */
	public Handler mToastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String toast = null;
			switch (msg.what) {
			case TOAST_DOWNLOAD_LATER:
				toast = getString(R.string.download_later);
				break;
			case TOAST_DOWNLOAD_FAIL:
                toast = getString(R.string.im_download_fail);
                break;
			}
			if (toast != null) {
				Toast.makeText(ImDownloadService.this, toast, Toast.LENGTH_LONG)
						.show();
			}
		}
	};
	
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// With nothing queued, connectivity changes are ignored.
			synchronized(mDownloadingQueue) {
				if (mDownloadingQueue.isEmpty()) {
					return;
				}
			}
			String action = intent.getAction();
			Log.w(TAG, "ConnectivityBroadcastReceiver.onReceive() action: "
					+ action);
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				boolean networkAvailable = isNetworkAvailable();
				if (!networkAvailable) {
					return;
				}
				// Only a change to an available network triggers work; the handler resets queued
				// rows to 132 and then tries to start a download.
				Message message = mServiceHandler
						.obtainMessage(EVENT_CONNECTIVITY_CHANGE_TO_AVAILABLE);
				mServiceHandler.sendMessage(message);
			}
		}
	}
	
	/**
	 * The row's sr_stat is set to 132 here, before the Uri reaches the handler thread, so the
	 * provider shows the new status while earlier downloads are still running.
	 */
	private void launchTransaction(Intent intent) {
		Uri msgUri = intent.getParcelableExtra(MESSAGE_URI);
		updateDownloadStatus(msgUri, 132);
		Message message = mServiceHandler.obtainMessage(EVENT_DOWNLOAD_FILE);
		message.obj = msgUri;
		mServiceHandler.sendMessage(message);
	}
	
	private final class DownloadServiceHandler extends Handler {
		public DownloadServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "DownloadServiceHandler handleMessage msg:"
					+ msg.toString());
			switch (msg.what) {
			case EVENT_DOWNLOAD_FILE:
				synchronized(mDownloadingQueue) {
					Uri msgUri = (Uri) msg.obj;
					if (!mDownloadingQueue.contains(msgUri)) {
						mDownloadingQueue.add(msgUri);
						Log.d(TAG,
								"DownloadServiceHandler handleMessage add uri:"
										+ msgUri.toString() + "; size:" + mDownloadingQueue.size());
					}
				}
				break;
			case EVENT_CONNECTIVITY_CHANGE_TO_AVAILABLE:
				synchronized(mDownloadingQueue) {
    				for (Uri uri : mDownloadingQueue) {
    					updateDownloadStatus(uri, 132);
    				}
				}
				break;
			case EVENT_DOWNLOAD_COMPLETE:
				mThread = null;
				removeMessages(EVENT_DOWNLOAD_TIMEOUT);
				break;
			case EVENT_DOWNLOAD_TIMEOUT:
				DownloadEvent url = (DownloadEvent) msg.obj;
				handleDownloadTimeout(url.uri, url.httpUrl);
				break;
			}
			// Runs after every event, so queueing, completion, timeout and reconnection all lead
			// to the same check for whether to start the next download.
			startDownloadFile();
		}

		private void startDownloadFile() {
			// Without a network every queued row is set to 133 and nothing starts; the Uris stay
			// queued, so the next connectivity change resets them to 132 and retries.
			if (!isNetworkAvailable()) {
				synchronized(mDownloadingQueue) {
					for (Uri uri : mDownloadingQueue) {
						updateDownloadStatus(uri, 133);
					}
				}
				return;
			}
			// mThread is cleared only by completion or timeout handling, so the handler never
			// starts a second thread while it still holds one.
			if (mThread == null) {
				mThread = new DownloadThread();
				mThread.start();
			}
		}
	}
	
	private class DownloadEvent {
		Uri uri;
		String httpUrl;

		public DownloadEvent(Uri uri, String httpUrl) {
			this.uri = uri;
			this.httpUrl = httpUrl;
		}
	}
	
	/**
	 * Armed by the download thread just before it fetches; EVENT_DOWNLOAD_COMPLETE removes it, so
	 * it fires only if a download runs longer than four minutes.
	 */
	private void setDownloadTimeout(Uri uri, String httpUrl) {
		DownloadEvent de = new DownloadEvent(uri, httpUrl);
		Message message = mServiceHandler.obtainMessage(EVENT_DOWNLOAD_TIMEOUT);
		message.obj = de;
		mServiceHandler.sendMessageDelayed(message, TIMEOUT_ALARM_INTERVAL);
	}
	
	/**
	 * Drops the Uri from the queue, flags the running thread to stop, and records the row as 133
	 * with its http URL kept. After this the handler's startDownloadFile may start a new thread
	 * for the next Uri while the flagged one is still finishing its request.
	 */
	private void handleDownloadTimeout(Uri uri, String httpUrl) {
		synchronized(mDownloadingQueue) {
			if (!mDownloadingQueue.isEmpty()) {
				mDownloadingQueue.remove(uri);
			}
		}
		mThread.stopThread();
		mThread = null;
		updateHttpInfo(uri, httpUrl);
		updateNotification(uri, 133);
	}
	

	private class DownloadThread extends Thread {
		private boolean isStop = false;
		/**
		 * Only sets a flag; the HTTP request in flight is not interrupted, and run checks the flag
		 * once the request returns.
		 */
		public synchronized void stopThread() {
			isStop = true;
		}

		@Override
		public void run() {
			Uri uri;
			synchronized(mDownloadingQueue) {
				if (mDownloadingQueue.isEmpty()) {
					ImDownloadService.this.stopSelf();
					return;
				}
				uri = mDownloadingQueue.get(0);
			}
			String httpUrl = "";
			String address = "";
			Cursor c = ImDownloadService.this.getContentResolver().query(uri,
					null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						httpUrl = c.getString(c
								.getColumnIndexOrThrow("file_uri"));
						address = c.getString(c.getColumnIndexOrThrow("address"));
					}
				} finally {
					if (c != null)
						c.close();
				}
			}
			// Rows without an http file_uri are dropped with no timeout armed, and completion is
			// posted so the next Uri is tried.
			if (!TextUtils.isEmpty(httpUrl) && httpUrl.startsWith("http")) {
				setDownloadTimeout(uri, httpUrl);
				// The file name is the current time in milliseconds plus ".zip" inside the default
				// download folder, e.g. 123456789.zip.
				String savePath = LinxSettings.DEFAULT_DOWNLOAD_PATH + System.currentTimeMillis()+".zip";
				// 134: downloaded, 133: download failed
				int status = ImTransportUtils.HttpGetFile(httpUrl, savePath) ? 134 : 133;
				// A stopped thread deletes what it fetched and returns without touching the queue,
				// the row or the handler, since the timeout handling already did all three.
				if (isStop) {
					if (savePath != null) {
						File fromfile = new File(savePath);
						if (fromfile.exists()) {
							fromfile.delete();
						}
					}
				} else {
					if (status == 134) {
						if (!TextUtils.isEmpty(savePath)) {
							// When ImFileInfo yields no file path, the row gets the http URL and
							// 133 instead, and the downloaded file is deleted.
							ImFileInfo imFileInfo = new ImFileInfo(savePath);
							if (imFileInfo.getFilePath() != null) {
								ImDownloadService.this.updateFileInfo(uri, imFileInfo);
							} else {
							    ImDownloadService.this.updateHttpInfo(uri, httpUrl);
								if (savePath != null) {
									File fromfile = new File(savePath);
									if (fromfile.exists()) {
										fromfile.delete();
									}
								}
							}
						}
						ImDownloadService.this.updateNotification(uri, status);
						// The broadcast carries the row's last path segment as "id" and the sender
						// address as "fromuser".
						String contentid = uri.getLastPathSegment();
						Intent mmsreceivedintent = new Intent(
								"art.com.welrerio.action.walkietalkie.PLAY");
						mmsreceivedintent.putExtra("id", contentid);
						mmsreceivedintent.putExtra("fromuser", address);
						ImDownloadService.this.sendBroadcast(mmsreceivedintent);
					} else if(status == 133) {
						ImDownloadService.this.updateHttpInfo(uri, httpUrl);
						ImDownloadService.this.updateNotification(uri, status);
					}
					// Removing the Uri before posting completion means the handler's next
					// startDownloadFile finds the following item at the head.
					synchronized(mDownloadingQueue) {
						if (!mDownloadingQueue.isEmpty()) {
							mDownloadingQueue.remove(uri);
						}
					}
					Message message = mServiceHandler
							.obtainMessage(EVENT_DOWNLOAD_COMPLETE);
					mServiceHandler.sendMessage(message);
				}
			} else {
				synchronized(mDownloadingQueue) {
					mDownloadingQueue.remove(uri);
				}
				mServiceHandler.sendEmptyMessage(EVENT_DOWNLOAD_COMPLETE);
			}
		}

	}
	
	/**
	 * 133 raises the failure notification and queues the fail toast; 134 refreshes the new-message
	 * indicator and the download-failed notification; other values do nothing.
	 */
	private void updateNotification(Uri msgUri, int status) {
		int toastType = TOAST_NONE;
		switch (status) {
		case 133:
			toastType = TOAST_DOWNLOAD_FAIL;
			MessagingNotification.notifyDownloadFailed(ImDownloadService.this);
			break;
		case 134:
			MessagingNotification.updateNewMessageIndicator(ImDownloadService.this, true);
            MessagingNotification.updateDownloadFailedNotification(ImDownloadService.this);
			break;
		}
		if (toastType != TOAST_NONE) {
			Message msg = new Message();
			msg.what = toastType;
			mToastHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns the row's thread_id, or -1 when the query returns null or no row.
	 */
	private long getThreadId(final Context mContext, Uri msgUri) {
		long threadId = -1;
		Cursor cursor = mContext.getContentResolver().query(msgUri,
				new String[] { "thread_id" }, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					threadId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		return threadId;
	}
	
	private void updateDownloadStatus(Uri msgUri, int status) {
		ContentValues values = new ContentValues(1);
		values.put("sr_stat", status);
		getContentResolver().update(msgUri, values,  null, null);
	}
	
	/**
	 * Marks the row 134, replaces file_uri with the local path, and sets mimetype to the type
	 * ImFileInfo reports.
	 */
	private void updateFileInfo(Uri msgUri, ImFileInfo filInfo) {
		ContentValues values = new ContentValues(3);
		values.put("sr_stat", 134);
		values.put("mimetype", filInfo.getMimeType());
		values.put("file_uri", filInfo.getFilePath().toString());
		getContentResolver().update(msgUri, values,  null, null);
	}
	
	/**
	 * Marks the row 133 and writes the remote URL back into file_uri, so the row still passes the
	 * startsWith("http") check on a later attempt.
	 */
	private void updateHttpInfo(Uri uri, String url) {
		ContentValues values = new ContentValues(2);
		values.put("sr_stat", 133);
		values.put("file_uri", url);
		getContentResolver().update(uri, values,  null, null);
	}
}
