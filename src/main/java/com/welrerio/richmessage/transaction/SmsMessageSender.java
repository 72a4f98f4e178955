/*
 * Sends a text message as SMS to one or more recipients. The constructor copies the recipients,
 * resolves the app thread id and the platform thread id, picks a service center from the newest
 * message in that platform thread, and prepares a partial wake lock. sendMessage writes one row
 * per recipient on the caller's thread, then starts a new thread that either broadcasts a queue
 * request or splits the text and hands every part to SmsManager with sent and delivery
 * PendingIntents. Both send paths can open one cached FDN cursor and close it at the end of their
 * pass. Any exception on the background thread is logged and shown as a toast.
 */
package com.welrerio.richmessage.transaction;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.R;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.util.SqliteWrapper;
import com.welrerio.richmessage.providers.TelephonyConstant;
import com.welrerio.richmessage.ui.MessageUtils;

import java.util.ArrayList;

public class SmsMessageSender implements MessageSender {
	private static final String TAG = "SmsMessageSender";
	private static final boolean DEFAULT_DELIVERY_REPORT_MODE = false;

	protected final Context mContext;
	/**
	 * Zero when dests is null; every per-recipient loop and array is sized by this, so a null list
	 * writes no rows and the background step throws MmsException.
	 */
	protected final int mNumberOfDests;
	protected final String[] mDests;
	protected final String mMessageText;
	protected final long mThreadId;
	protected final long mTId;
	/**
	 * Set once in the constructor, so every row and every sent intent of one send carries the same
	 * time.
	 */
	protected long mTimestamp;
	protected String mSubject;
	/**
	 * Null unless the newest message in the platform thread had reply_path_present equal to 1;
	 * SmsManager treats a null service center as the default one.
	 */
	protected final String mServiceCenter;
	protected PowerManager.WakeLock mWakeLock;

	private static Uri mFdnUri = Uri.parse("content://icc/fdn");
	private static final String[] FDN_PROJECTION = { "name", "number" };
	/**
	 * Opened lazily by checkFDNList and reused for every recipient of one pass; both send paths
	 * close and null it at the end so the next pass queries again.
	 */
	private Cursor mFdnCursor;
	private static final int COLUMN_REPLY_PATH_PRESENT = 0;
	private static final int COLUMN_SERVICE_CENTER = 1;
	private static final String[] SERVICE_CENTER_PROJECTION = { "reply_path_present", "service_center" };
	@SuppressWarnings("unused")
	private static final String[] DATE_PROJECTION = new String[] { "date" };

	public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
		this(context, dests, msgText, threadId, null);
	}

	public SmsMessageSender(Context context, String[] dests, String msgText, long threadId, String subject) {
		mContext = context;

		mMessageText = msgText;
		// Copying into a new array means later changes to the caller's array do not alter who
		// receives this message.
		if (dests != null) {
			mNumberOfDests = dests.length;
			mDests = new String[mNumberOfDests];
			System.arraycopy(dests, 0, mDests, 0, mNumberOfDests);
		} else {

			mNumberOfDests = 0;
			mDests = null;
		}
		mTimestamp = System.currentTimeMillis();
		// A thread id of 0 or less is treated as unknown and resolved from the recipients; the
		// platform id below is derived from the result, falling back to the recipients if the
		// conversion yields 0 or less.
		mThreadId = threadId > 0 ? threadId : MessageUtils.getOrCreateThreadId(context, dests);
		long androidId = TelephonyConstant.MainThreads.switch2AndroidThreadId(context, mThreadId);
		mTId = androidId > 0 ? androidId : MessageUtils.getOrCreateAndroidThreadId(context, dests);

		mSubject = subject;
		// Must run after mTId is assigned, because the lookup filters on the platform thread id.
		mServiceCenter = getOutgoingServiceCenter(mTId);

		PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SmsMessageSender");
		// Not reference counted, so the single release in doSendMessage frees the lock however
		// many times it was acquired.
		mWakeLock.setReferenceCounted(false);
	}

	@Override
	public boolean sendMessage(final long token) throws MmsException {
		return sendMessage(token, null);
	}

	public boolean sendMessage(final long token, Uri messageUri) throws MmsException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Group rows get tid and thread_id columns and are written through a broadcast=true URI
		// under a shared lock.
		final boolean isGroup = mNumberOfDests > 1 ? true : false;
		boolean requestDeliveryReport = false;
		// Entry i belongs to mDests[i]; it stays null if writing that row throws a caught
		// SQLiteException.
		final Uri[] uriList = new Uri[mNumberOfDests];

		// A token of -2 forces a delivery report regardless of the preference
		requestDeliveryReport = token == -2L ? true : prefs
				.getBoolean("pref_key_sms_delivery_reports",
						DEFAULT_DELIVERY_REPORT_MODE);

		// Rows are written before the thread starts, so uriList is complete when the background
		// code reads it.
		for (int i = 0; i < mNumberOfDests; i++) {
			try {
				// With a given messageUri every entry points at that one row, and each pass
				// overwrites its address, so with three recipients the row ends with the third
				// address.
				if (messageUri == null) {
					uriList[i] = addMessageToUri(MessageUtils.isPureAndroidPhone() ? Uri.withAppendedPath(TelephonyConstant.Sms.CONTENT_URI,
							"queued") : TelephonyConstant.Sms.Outbox.CONTENT_URI, mDests[i], mMessageText, mSubject, mTimestamp, true,
							requestDeliveryReport, mThreadId, mTId, isGroup);
				} else {
					uriList[i] = messageUri;
					updateMessage(messageUri, mDests[i], mMessageText, mSubject, mTimestamp, true, requestDeliveryReport, mThreadId,
							mTId, isGroup);
				}
			} catch (SQLiteException e) {
				SqliteWrapper.checkSQLiteException(mContext, e);
			}
		}
		// Copied into a final local so the anonymous Runnable can capture it.
		final boolean deliveryReport = requestDeliveryReport;	
		new Thread(new Runnable() {
			public void run() {
				try {

					if (MessageUtils.isPureAndroidPhone()) {
						queueMessage(token, uriList);
					} else {
						doSendMessage(token, uriList, deliveryReport);
					}
				} catch (Exception e) {
					Log.e(TAG, "send message fail,exception happen:", e);
					MessageUtils.showToast(mContext, R.string.indication_send_message_failed);
				}
			}
		}).start();
		// Returns as soon as the thread starts; the real outcome arrives later through the toast,
		// log and broadcast intents.
		return true;
	}

	/**
	 * Does not call SmsManager itself: after the optional FDN pass it sends exactly one
	 * SEND_MESSAGE broadcast to SmsReceiver for all recipients and returns false, a result the
	 * caller ignores.
	 */
	private boolean queueMessage(long token, Uri[] uriList) throws MmsException {

		if ((mMessageText == null) || (mNumberOfDests == 0)) {

			throw new MmsException("Null message body or dest.");
		}

		boolean isFDNEnabled = getSimFdnEnabled();

		for (int i = 0; i < mNumberOfDests; i++) {
			Uri messageUri = null;
			try {
				messageUri = uriList[i];
				if (isFDNEnabled && null == checkFDNList(mContext, mDests[i])) {
					TelephonyConstant.Sms.moveMessageToFolder(mContext, messageUri,
							5);
					MessageUtils.showToast(mContext, R.string.fdn_forbidden);
					continue;
				}

			} catch (SQLiteException e) {
				SqliteWrapper.checkSQLiteException(mContext, e);
			}
		}

		Intent sms_intent = new Intent("com.android.mms.transaction.SEND_MESSAGE", null, mContext,
				SmsReceiver.class);
		mContext.sendBroadcast(sms_intent);

		if (mFdnCursor != null) {
			mFdnCursor.close();
			mFdnCursor = null;
		}
		return false;
	}

	private boolean doSendMessage(long token, Uri[] uriList, boolean requestDeliveryReport) throws MmsException {
		if ((mMessageText == null) || (mNumberOfDests == 0)) {

			throw new MmsException("Null message body or dest.");
		}

		// Held across the whole loop, including the pauses between recipients, and released in the
		// finally block even when sending throws.
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
		try {

		boolean bUseMMI = mNumberOfDests > 1 ? true : false;

		if (bUseMMI) {
			MessageUtils.supportMMI();
		}

		boolean isFDNEnabled = getSimFdnEnabled();

		for (int i = 0; i < mNumberOfDests; i++) {
			// Parts are computed per recipient from the same text; their count decides single
			// versus multipart sending.
			ArrayList<String> messages = SmsManager.getDefault().divideMessage(mMessageText);
			int messageCount = messages.size();

			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);

			Uri messageUri = null;

			messageUri = uriList[i];

			if (isFDNEnabled && null == checkFDNList(mContext, mDests[i])) {
				TelephonyConstant.Sms.moveMessageToFolder(mContext, messageUri,
						5);
				MessageUtils.showToast(mContext, R.string.fdn_forbidden);
				continue;
			}

			// In airplane mode the row's type is set to 6 and that recipient is skipped without
			// any send attempt.
			if (isRadioOff() == true) {
				ContentValues values = new ContentValues(1);
				values.put("type", 6);

				mContext.getContentResolver().update(messageUri, values, null, null);
				continue;

			} else {
				// A single recipient whose text splits into parts also turns on MMI: one recipient
				// with 3 parts calls supportMMI here and again after the loop.
				if (!bUseMMI) {
					bUseMMI = messageCount > 1 ? true : false;
					if (bUseMMI) {
						MessageUtils.supportMMI();
					}
				}

				int msgLength = 0;
				for (int j = 0; j < messageCount; j++) {
					if (requestDeliveryReport) {

						Intent deliveryIntent = new Intent("com.android.mms.transaction.MessageStatusReceiver.MESSAGE_STATUS_RECEIVED", messageUri, mContext,
								MessageStatusReceiver.class);
						// Every part uses request code 0 with the same action and data, so
						// getBroadcast with flags 0 yields one shared PendingIntent for all
						// delivery reports of this row.
						deliveryIntents.add(PendingIntent.getBroadcast(mContext, 0, deliveryIntent, 0));
					}

					Intent sendItn = new Intent("com.android.mms.transaction.MESSAGE_SENT", messageUri, mContext, SmsReceiver.class);
					sendItn.putExtra("dest_count", mNumberOfDests);
					sendItn.putExtra("message_count", messageCount);
					sendItn.putExtra("thread_id", mThreadId);
					sendItn.putExtra("time", mTimestamp);
					sendItn.putExtra("addr", mDests[0]);

					// The last part of the message triggers sending the next one
					int requestCode = 0;
					// The distinct request code 1 keeps the last part's PendingIntent separate
					// from the earlier parts' shared one, so its SendNextMsg extra is preserved;
					// with 3 parts, parts 0 and 1 share code 0 and part 2 uses code 1.
					if (j == messageCount - 1) {
						requestCode = 1;
						sendItn.putExtra("SendNextMsg", true);
					}

					sentIntents.add(PendingIntent.getBroadcast(mContext, requestCode, sendItn, 0));
					msgLength = msgLength
							+ SmsMessage.calculateLength(messages.get(j), true)[1];
				}
				try {
					// One part goes through sendTextMessage with the first intents; several parts
					// go through sendMultipartTextMessage, whose delivery list is empty when no
					// report was requested.
					if (messageCount == 1) {

						PendingIntent sentIntent = sentIntents.get(0);
						PendingIntent deliveryIntent = requestDeliveryReport ? deliveryIntents.get(0) : null;

						SmsManager.getDefault().sendTextMessage(mDests[i], mServiceCenter, messages.get(0), sentIntent,
								deliveryIntent);
					} else {

						SmsManager.getDefault().sendMultipartTextMessage(mDests[i], mServiceCenter, messages, sentIntents,
								deliveryIntents);
					}
				} catch (Exception ex) {
					// Failures are only logged; the row keeps whatever state it had.
					Log.e(TAG, "send SMS fail,exception happen:", ex);
				}
				mContext.getContentResolver();

				// Pauses one second between recipients but not after the last, so three recipients
				// add two seconds.
				if (mNumberOfDests > i + 1) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
						Log.e(TAG, "error when sleep", e);
					}
				}
			}
		}
		if (bUseMMI) {
			MessageUtils.supportMMI();
		}

		if (mFdnCursor != null) {
			mFdnCursor.close();
			mFdnCursor = null;
		}

		} finally {
			if (mWakeLock != null) {
				if (mWakeLock.isHeld()) {
					mWakeLock.release();
				}
			}
		}
		return false;
	}

	/**
	 * Builds the same columns as addMessageToUri but updates an existing row; status 32 is added
	 * only when a delivery report is requested.
	 */
	private void updateMessage(Uri uri, String recipient, String message, String subject, Long date, boolean read,
			boolean requestDeliveryReport, long threadId, long tid, boolean isGroup) {
		ContentValues values = new ContentValues(7);

		values.put("address", recipient);
		if (date != null) {
			values.put("date", date);
		}
		values.put("read", read ? 1 : 0);
		if (read) {
			values.put("seen", 1);
		}
		values.put("subject", subject);
		values.put("body", message);
		if (requestDeliveryReport) {
			values.put("status", 32);
		}
		if (!isGroup) {
			mContext.getContentResolver().update(uri, values, null, null);
		} else{
			// Group writes are serialized on MessageUtils.LockInsert, and tid or thread_id are
			// left out when they equal -1.
			synchronized (MessageUtils.LockInsert) {
				if (tid != -1L) {
					values.put("tid", tid);
				}
				if (threadId != -1L) {
					values.put("thread_id", threadId);
				}
				mContext.getContentResolver().update(uri.buildUpon().appendQueryParameter("broadcast","true").build(), values, null, null);
			}		
		}
	}

	/**
	 * Returns the inserted row's Uri, or whatever insert returns when it fails, which the caller
	 * stores as is.
	 */
	private Uri addMessageToUri(Uri uri, String recipient, String message, String subject, Long date, boolean read,
			boolean requestDeliveryReport, long threadId, long tid, boolean isGroup) {
		Uri newUri = null;
		ContentValues values = new ContentValues(7);

		values.put("address", recipient);
		if (date != null) {
			values.put("date", date);
		}
		values.put("read", read ? 1 : 0);
		if (read) {
			values.put("seen", 1);
		}

		values.put("subject", subject);
		values.put("body", message);
		if (requestDeliveryReport) {
			values.put("status", 32);
		}
		if (!isGroup) {
			newUri = mContext.getContentResolver().insert(uri, values);
		} else{
			synchronized (MessageUtils.LockInsert) {
				if (tid != -1L) {
					values.put("tid", tid);
				}
				if (threadId != -1L) {
					values.put("thread_id", threadId);
				}
				newUri = mContext.getContentResolver().insert(uri.buildUpon().appendQueryParameter("broadcast","true").build(), values);
			}		
		}
		return newUri;
	}

	@Override
	public boolean isRadioOff() {
		// Reads the system airplane mode flag; any value above 0 counts as on, and a missing
		// setting defaults to 0.
		return (0 < Settings.System.getInt(mContext.getContentResolver(), "airplane_mode_on", 0));
	}

	// FDN checking is disabled
	private boolean getSimFdnEnabled() {
		return false;
	}

	/**
	 * Returns the FDN entry's name for the first number matching the address, or null when the
	 * list cannot be read, is empty, lacks a number column or has no match.
	 */
	private String checkFDNList(Context context, String address) {
		String fdnRecipient = null;

		Log.d(TAG, "checkFDNList address = " + address);

		if (mFdnCursor == null) {
			mFdnCursor = context.getContentResolver().query(mFdnUri, FDN_PROJECTION, null, null, null);
		}

		if ((mFdnCursor == null) || (mFdnCursor.getCount() == 0)) {
			Log.w(TAG, "Can not get FDN list");
			return fdnRecipient;
		}

		int iColumnNumber = 0;

		try {
			iColumnNumber = mFdnCursor.getColumnIndexOrThrow(FDN_PROJECTION[1]);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "fail to get column index for number:" + e);
			return fdnRecipient;
		}

		// The shared cursor is rewound for each address, since an earlier scan may have left it
		// anywhere.
		mFdnCursor.moveToFirst();
		do {
			String number = mFdnCursor.getString(iColumnNumber);
			if (!TextUtils.isEmpty(number)) {
				if (MessageUtils.matchedFDNNumber(address, number)) {
					fdnRecipient = mFdnCursor
							.getString(mFdnCursor.getColumnIndexOrThrow(FDN_PROJECTION[0]));
					break;
				}
			}
		} while (mFdnCursor.moveToNext());

		return fdnRecipient;
	}

	/**
	 * Queries SMS rows of the given thread newest first and uses only the first row; the cursor is
	 * closed in finally on every return path.
	 */
	private String getOutgoingServiceCenter(long threadId) {
		Cursor replyPathOk = null;
		try {
			replyPathOk = SqliteWrapper.query(mContext, mContext.getContentResolver(), 
					TelephonyConstant.Sms.CONTENT_URI, SERVICE_CENTER_PROJECTION, "thread_id = " + threadId, null, "date DESC");

			if (replyPathOk == null) {
				return null;
			}
			if (replyPathOk.moveToFirst()) {
				if (1 == replyPathOk.getInt(COLUMN_REPLY_PATH_PRESENT)) {
					return replyPathOk.getString(COLUMN_SERVICE_CENTER);
				} else {
					return null;
				}
			} else {
				return null;
			}
		} finally {
			if (replyPathOk != null) {
				replyPathOk.close();
			}
		}
	}

}
