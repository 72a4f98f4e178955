/*
 * Mirrors logged SMS and MMS changes into the app's message summary table by reading a change-log
 * content provider. A content observer and a start/stop broadcast receiver both post a delayed
 * message 0 to a handler. The handler either starts a new worker thread or asks the running one to
 * make another pass. The worker reads log rows in id order and loads the referenced message into
 * its fields with initMembers. It then dispatches on the row's action code and deletes the log row
 * afterwards. The observer, receiver and worker all use the context stored by init, so init must
 * run first.
 */
package com.welrerio.richmessage.providers;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.welrerio.richmessage.Manifest;
import com.welrerio.richmessage.http.IpSmsDownloadTask;
import com.welrerio.richmessage.mms.MmsException;
import com.welrerio.richmessage.mms.pdu.GenericPdu;
import com.welrerio.richmessage.mms.pdu.PduPersister;
import com.welrerio.richmessage.transaction.MessagingNotification;
import com.welrerio.richmessage.ui.MessageUtils;
import com.welrerio.richmessage.ui.PopupMessageActivity;
import com.welrerio.richmessage.util.DraftCache;
import com.welrerio.richmessage.util.RegisterProxy;

/**
 * A single shared instance is reached through getInstance, and the private constructor leaves init
 * as the only setup step.
 */
public class SyncDataManager {
    private Context mContext;
    private CheckMessageDataChgThread syncThread;
    private MessageDataChgObserver mObserver = new MessageDataChgObserver();
    private StopSyncReceiver mReceiver = new StopSyncReceiver();
    /**
     * Set by checkSyncStateInMessageSummary whenever a summary row is found, and read by
     * handleAddOrUpdateAction after an update. It lives on the outer object, so every worker
     * thread shares it.
     */
    private boolean mNeedUpdateNotification;

    private final static String TAG = "SyncDataManager";
    /**
     * Change-log rows carry a resourceid column, holding the changed message's URI, and an action
     * code. The observer watches this URI with notifyForDescendants set to true.
     */
    private static final Uri mUri = Uri.parse("content://monitorData_msg/msgDataChgLog");
    private static SyncDataManager mSyncDataManager = null;

    private SyncDataManager() {

    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SyncDataManager getInstance() {
        if (null == mSyncDataManager) {
            mSyncDataManager = new SyncDataManager();
        }
        return mSyncDataManager;
    }

    /**
     * Only senders holding the app's BROADCAST permission can deliver the start and stop actions.
     * The observer is registered here at once, so syncing is on by default, but no pass is
     * scheduled until the first change or start broadcast.
     */
    public void init(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.welrerio.richmessage.start_sync_data");
        filter.addAction("com.welrerio.richmessage.stop_sync_data");
        mContext.registerReceiver(
                mReceiver, filter, Manifest.permission.BROADCAST, null);
        mContext.getContentResolver().registerContentObserver(mUri, true, mObserver);
    }

    private class MessageDataChgObserver extends ContentObserver {
        public MessageDataChgObserver() {
            // With no Handler, onChange runs on whichever thread delivers the notification. It
            // only posts to mHandler, so it does no database work itself.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Dropping any pending message 0 before reposting it debounces bursts. For example,
            // changes at 0, 300 and 600 ms lead to a single pass at about 1600 ms.
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 1000L);
        }
    }

    private class StopSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welrerio.richmessage.start_sync_data".equals(action)) {
                // Re-registers the observer and schedules a pass, so log rows written while
                // syncing was stopped are picked up after about 1 s.
                mContext.getContentResolver().registerContentObserver(mUri, true, mObserver);
                mHandler.removeMessages(0);
                mHandler.sendEmptyMessageDelayed(0, 1000L);
            } else if ("com.welrerio.richmessage.stop_sync_data".equals(action)) {
                // Stopping only detaches the observer. A running pass continues to its end, and a
                // message 0 already queued still fires.
                mContext.getContentResolver().unregisterContentObserver(mObserver);
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance, so
     * handleMessage runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // A new worker starts when none exists, the old one has died, or
                    // requestContinue returns false because the old one has already decided to
                    // exit. Otherwise requestContinue has set its flag, and it will loop for
                    // another pass.
                    if (null == syncThread || !syncThread.isAlive()
                            || !syncThread.requestContinue()) {
                        syncThread = new CheckMessageDataChgThread(mContext);
                        syncThread.setNeedContinue(true);
                        syncThread.start();
                    } else {
                        syncThread.setNeedContinue(true);
                    }
                    break;
            }
        }
    };

    /**
     * Worker that handles one pass of the change log per loop. The per-row fields below are
     * overwritten by initMembers for each log row and read by the handlers.
     */
    public class CheckMessageDataChgThread extends Thread {

        /**
         * Action codes as stored in the log's action column. Any other value is skipped, but its
         * log row is still deleted.
         */
        private final int OPT_DELETE_ALL = 1;
        private final int OPT_DELETE = 9;
        private final int OPT_ADD = 18;
        private final int OPT_UPDATE = 23;

        /**
         * Results of checkSyncStateInMessageSummary. That method also returns -1 when no summary
         * row can be read, and handleAddOrUpdateAction ignores that value.
         */
        private final int NOT_EXIST = 0;
        private final int EXIST_AND_SAME = 1;
        private final int EXIST_NOT_SAME = 2;
        private int mChgMsgId = -1;
        private long mThreadId = -1;
        private long mDate = -1;
        private int mRead = -1;
        private int mSeen = -1;
        private int mMsgBox = -1;
        private int mAction = -1;
        private int mMsgType = -1;
        private String mBody = null;
        private int mStatus = -1;
        private String mAddress = null;
        private Uri mResourceUri = null;
        /**
         * Both flags are guarded by this thread's monitor. Once mFinished is true nothing resets
         * it, so a finished thread cannot be revived.
         */
        private boolean mContinue = false;
        private boolean mFinished = false;
        private Context mContext = null;

        private CheckMessageDataChgThread(Context context) {
            mContext = context;
        }

        public synchronized void setNeedContinue(boolean needContinue) {
            this.mContinue = needContinue;
        }

        /**
         * Marks the thread finished in the same synchronized step that reads the flag. A racing
         * requestContinue therefore either lands first and gets another pass, or sees mFinished
         * and makes the handler start a new thread.
         */
        private synchronized boolean keepRunning() {
            if (!mContinue) {
                mFinished = true;
            }
            return mContinue;
        }

        /**
         * Returns false when the thread has already committed to exit, telling the caller to start
         * a new worker instead.
         */
        private synchronized boolean requestContinue() {
            if (mFinished) {
                return false;
            }
            mContinue = true;
            return true;
        }

        @Override
        public void run() {
            // Clearing the flag before the query means any request arriving during this pass sets
            // it again and causes one more pass. For example, a change logged mid-pass is read on
            // pass two.
            while (keepRunning()) {
                setNeedContinue(false);
                Cursor c = mContext.getContentResolver()
                        .query(mUri, null, null, null, "_id asc");
                try {
                    while (null != c && c.moveToNext()) {
                        // The lock is taken per row, not per pass, so other holders of
                        // MessageUtils.LockInsert can run between rows.
                        synchronized (MessageUtils.LockInsert) {
                            // Rows that initMembers rejects are removed from the log, so they are
                            // not retried on every later pass.
                            if (!initMembers(c)) {
                                int id = c.getInt(
                                        c.getColumnIndexOrThrow("_id"));
                                mContext.getContentResolver().delete(mUri,
                                        "_id = " + id, null);
                                continue;
                            }
                            switch (mAction) {
                                case OPT_DELETE_ALL:
                                    handleDeleteAllAction();
                                    break;
                                case OPT_DELETE:
                                    handleDeleteAction();
                                    break;
                                case OPT_ADD:
                                case OPT_UPDATE:
                                    handleAddOrUpdateAction();
                                    break;
                                default:
                                    break;
                            }
                            // Here the first column is taken as the row id, while the rejected-row
                            // path above looks _id up by name.
                            int id = c.getInt(0);
                            mContext.getContentResolver().delete(mUri,
                                    "_id = " + id, null);
                            // Pauses 100 ms after each row while the lock is still held.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } finally {
                    if (null != c) {
                        c.close();
                        c = null;
                    }
                    // Requests a garbage collection after each pass, whether or not any rows were
                    // read.
                    System.gc();
                }
            }
        }

        /**
         * Returns true only when the row should be dispatched. IM rows, a non-numeric id, an
         * existing message logged as deleted, a missing message logged as anything other than
         * delete or delete-all, and a thread with no address all return false.
         */
        private boolean initMembers(Cursor c) {
            // The resourceid value is parsed as a URI, and its authority and last path segment
            // decide the message type and id.
            mResourceUri = Uri.parse(c.getString(c
                    .getColumnIndex("resourceid")));
            mAction = c.getInt(c.getColumnIndex("action"));
            Cursor cursor = null;
            // The query may also return null; the code below treats a null cursor like a message
            // that was not found.
            try {
                cursor = mContext.getContentResolver().query(mResourceUri, null, null, null,
                        null);
            } catch (SecurityException e) {
                // The message cannot be read, so the row is dropped like any other unusable row.
                Log.e(TAG, " when query " + mResourceUri
                        + " throws SecurityException  " + e);
                return false;
            }
            try {
                mChgMsgId = Integer.valueOf(mResourceUri.getLastPathSegment());
                if (mResourceUri.getAuthority().equals("sms")) {
                    mMsgType = 0;
                } else if (mResourceUri.toString().startsWith("content://mms-sms-im/im")) {
                    this.mAction = -1;
                    if (cursor != null) {
                        cursor.close();
                    }
                    return false;
                } else if (mResourceUri.getAuthority().equals("mms")) {
                    mMsgType = 1;
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "initMembers invalid int: " + mResourceUri.getLastPathSegment()
                        + "/n" + e.getMessage());
                if (cursor != null) {
                    cursor.close();
                }
                return false;
            }

            try {
                // A delete logged for a message that still exists is rejected and simply dropped
                // from the log.
                if (cursor != null && cursor.moveToFirst()) {
                    if (mAction == OPT_DELETE) {
                        return false;
                    }

                    // type 0 is sms, 3 is draft, 1 is mms
                    if (mMsgType == 0 || mMsgType == 3) {
                        // SMS rows supply address, body and status directly. MMS rows supply
                        // status from "st" and take the address from the provider thread.
                        mAddress = cursor.getString(cursor
                                .getColumnIndexOrThrow("address"));
                        mBody = cursor.getString(cursor
                                .getColumnIndexOrThrow("body"));
                        mStatus = cursor.getInt(cursor
                                .getColumnIndexOrThrow("status"));
                    } else if (mMsgType == 1) {
                        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("st"));
                        int threadId = cursor
                                .getInt(cursor.getColumnIndexOrThrow("thread_id"));
                        mAddress = MessageUtils.getAddressByAndroidThreadId(mContext,
                                threadId);
                    }

                    // tempThreadId is the provider's thread id. The comma-separated addresses of
                    // that thread are mapped to the app's own thread id, and the two ids are saved
                    // together.
                    long tempThreadId = cursor.getLong(cursor
                            .getColumnIndexOrThrow("thread_id"));
                    if (mMsgType == 0 || mMsgType == 3) {
                        mMsgBox = cursor.getInt(cursor
                                .getColumnIndexOrThrow("type"));
                    } else if (mMsgType == 1) {
                        mMsgBox = cursor.getInt(cursor
                                .getColumnIndexOrThrow("msg_box"));
                    }

                    String addresses = MessageUtils.getAddressByAndroidThreadId(mContext,
                            tempThreadId);
                    // Rejecting here happens before getOrCreateThreadId, so no app thread is
                    // created for a thread without addresses.
                    if (TextUtils.isEmpty(addresses)) {
                        Log.e(TAG, "The address is null for android thread id:" + tempThreadId);
                        return false;
                    }

                    // Keeps an SMS's own address when present and falls back to the whole thread's
                    // address list otherwise.
                    if (TextUtils.isEmpty(mAddress)) {
                        mAddress = addresses;
                    }

                    // For example, addresses "a,b" give a two-element array, and both recipients
                    // are used to find or create the app thread.
                    String[] address_array = addresses.split(",");
                    mThreadId = MessageUtils.getOrCreateThreadId(
                            mContext, address_array);
                    // save android thread id
                    TelephonyConstant.MainThreads.saveAndroidThreadId(mContext, mThreadId, tempThreadId);

                    mDate = cursor.getLong(cursor
                            .getColumnIndexOrThrow("date"));
                    mRead = cursor.getInt(cursor
                            .getColumnIndexOrThrow("read"));
                    mSeen = cursor.getInt(cursor
                            .getColumnIndexOrThrow("seen"));
                } else {
                    // A missing message is accepted only for delete and delete-all. An add or
                    // update for a message that no longer exists is dropped.
                    if (mAction == OPT_DELETE || mAction == OPT_DELETE_ALL) {
                        return true;
                    }
                    return false;
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }

            return true;
        }

        /**
         * NOT_EXIST inserts and EXIST_NOT_SAME updates; EXIST_AND_SAME and -1 change nothing. Any
         * mMsgType other than 0 takes the MMS path.
         */
        private void handleAddOrUpdateAction() {
            int state = checkSyncStateInMessageSummary();
            Log.d(TAG, "handleAddOrUpdateAction state:" + state);
            if (state == NOT_EXIST) {
                if (mMsgType == 0) {
                    insertSmsValuesToSummary();
                } else {
                    insertMmsValuesToSummary();
                }
            } else if (state == EXIST_NOT_SAME) {
                if (mMsgType == 0) {
                    updateSmsValuesToSummary();
                } else {
                    updateMmsValuesToSummary();
                }

                // The indicator is refreshed only when the summary's read flag differed from the
                // source, as recorded during the state check.
                if (mNeedUpdateNotification) {
                    MessagingNotification.updateNewMessageIndicator(mContext);
                }
            }
        }

        private int checkSyncStateInMessageSummary() {
            // mid holds one id or a comma separated list of ids
            StringBuilder select = new StringBuilder();
            // For id 42 this matches mid "42", "42,57", "13,42,57" and "13,42", but not "142" or
            // "1,142". Only the first matching row is examined.
            select.append("(mid = " + mChgMsgId
                           + " or (mid like '" + mChgMsgId
                           + ",%' or mid like '%,"
                           + mChgMsgId + ",%'" + " or mid"
                           + " like '%," + mChgMsgId + "'))");
            select.append(" and type = " + mMsgType);
            Cursor c = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, null, select.toString(), null,
                    null);
            try {
                // A null cursor skips this branch and the next one, so it yields -1 rather than
                // NOT_EXIST.
                if (c != null && c.getCount() == 0) {
                    return NOT_EXIST;
                }

                if (c != null && c.moveToFirst()) {
                    if (mMsgType == 0) {
                        int thread_id = c.getInt(c
                                .getColumnIndex("thread_id"));
                        long date = c.getLong(c
                                .getColumnIndex("date"));
                        int msg_box = c.getInt(c
                                .getColumnIndex("msg_box"));
                        int read = c.getInt(c
                                .getColumnIndex("read"));
                        // Recorded before the comparison, so it is set even when the result is
                        // EXIST_AND_SAME.
                        mNeedUpdateNotification = read != mRead;

                        // An SMS summary counts as unchanged only when thread, date, box and read
                        // flag all match the source values.
                        if (thread_id == mThreadId
                                && date == mDate
                                && msg_box == mMsgBox
                                && read == mRead) {
                            return EXIST_AND_SAME;
                        }

                        return EXIST_NOT_SAME;
                    } else if (mMsgType == 1) {
                        int msg_box = c.getInt(c
                                .getColumnIndex("msg_box"));
                        int status = c.getInt(c
                                .getColumnIndex("sr_stat"));
                        long date = c.getLong(c
                                .getColumnIndex("date"));
                        int read = c.getInt(c
                                .getColumnIndex("read"));
                        mNeedUpdateNotification = read != mRead;
                        // A match needs equal read flags plus either equal status and box, or
                        // summary status 128 with source status 0 and the summary date equal to
                        // the source date times 1000. For example, a source date of 1000 matches a
                        // summary date of 1000000.
                        if ((status == mStatus && msg_box == mMsgBox)
                                || (status == 128 && mStatus == 0 && date == mDate * 1000L)) {
                            if (read == mRead) {
                                return EXIST_AND_SAME;
                            }
                        }

                        return EXIST_NOT_SAME;
                    }
                } else {
                    // Reached when the cursor is null or cannot move to its first row.
                    return -1;
                }
            } finally {
                if (null != c) {
                    c.close();
                    c = null;
                }
            }
            return -1;
        }

        /**
         * Only the first summary row whose mid list contains the deleted id is changed.
         */
        private void handleDeleteAction() {
            StringBuilder select = new StringBuilder();
            select.append("(mid = " + mChgMsgId
                    + " or (mid like '" + mChgMsgId
                    + ",%'" + " or mid like '%,"
                    + mChgMsgId + ",%'" + " or mid"
                    + " like '%," + mChgMsgId + "'))");
            select.append(" and type = " + mMsgType);

            Cursor c = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, null, select.toString(), null,
                    null);
            try {
                if (null != c && c.moveToFirst()) {
                    String temp_mids = c.getString(c
                            .getColumnIndex("mid"));
                    String thread_id = c.getString(c
                            .getColumnIndex("thread_id"));
                    int msgbox = c.getInt(c
                            .getColumnIndex("msg_box"));
                    // A row listing several ids is kept, and only this id is removed. For example,
                    // "13,42,57" with id 42 becomes "13,57". Non-numeric entries are logged and
                    // dropped from the rewritten list.
                    if (temp_mids.contains(",")) {
                        String[] ids = temp_mids.split(",");
                        StringBuilder builder = new StringBuilder();
                        for (String id : ids) {
                            try {
                                if (!TextUtils.isEmpty(id)
                                        && Integer.valueOf(id) != mChgMsgId) {
                                    builder.append(id + ",");
                                }
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "handleDeleteAction invalid int: " + id + "/n"
                                        + e.getMessage());
                            }
                        }

                        if (builder.length() > 0) {
                            temp_mids = builder.deleteCharAt(builder.length() - 1)
                                    .toString();
                        }

                        ContentValues values = new ContentValues();
                        values.put("mid", temp_mids);
                        mContext.getContentResolver().update(
                                ContentUris.withAppendedId(
                                        TelephonyConstant.MessageSummary.CONTENT_URI,
                                        c.getInt(0)),
                                values, null, null);
                        return;
                    }

                    // A row holding only this id is deleted outright, and the first column is used
                    // as its id.
                    mContext.getContentResolver().delete(
                            TelephonyConstant.MessageSummary.CONTENT_URI,
                            "_id = " + c.getInt(0), null);
                    // A deleted draft clears the draft flag for the summary row's thread id, which
                    // is parsed from its string value.
                    if (msgbox == 3) {
                        DraftCache.getInstance().setDraftState(Long.parseLong(thread_id),
                                false);
                    }
                }
            } finally {
                if (null != c) {
                    c.close();
                    c = null;
                }
            }
        }

        /**
         * Removes every summary row of the logged message's type. The type comes from the URI
         * authority even when the message no longer exists.
         */
        private void handleDeleteAllAction() {
            mContext.getContentResolver().delete(
                    TelephonyConstant.MessageSummary.CONTENT_URI,
                    "type = " + mMsgType, null);
        }

        private void insertSmsValuesToSummary() {
            // Finds an existing summary row for the same thread, date and box, into which this SMS
            // is merged.
            String selection = "thread_id = " + mThreadId
                    + " and date = " + mDate + " and "
                    + "msg_box = " + mMsgBox;
            Cursor summary = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI, null, selection, null, null);
            try {
                if (summary != null && summary.moveToFirst()) {
                    // update existed entry
                    ContentValues values = new ContentValues();
                    // Merging appends to both comma lists. For example, mid "13" becomes "13,42",
                    // and the address list gains this message's address.
                    values.put("address",
                            summary.getString(summary
                                    .getColumnIndex("address"))
                            + ","
                            + mAddress);
                    values.put("mid",
                            summary.getString(summary
                                    .getColumnIndex("mid"))
                            + ","
                            + mChgMsgId);
                    Uri broadcastUri = ContentUris.withAppendedId(
                            TelephonyConstant.MessageSummary.CONTENT_URI,
                            summary.getInt(summary
                                    .getColumnIndex("_id")));
                    mContext.getContentResolver().update(broadcastUri, values, null, null);
                } else {
                    ContentValues finalValues = new ContentValues();
                    finalValues.put("thread_id", mThreadId);
                    // An SMS without an address gets one built from its thread's recipients, and
                    // that address is also written back to the source message.
                    if (TextUtils.isEmpty(mAddress)) {
                        mAddress = getAddressForDraft();
                        ContentValues values = new ContentValues();
                        values.put("address", mAddress);
                        mContext.getContentResolver().update(mResourceUri, values,
                                "_id = " + mChgMsgId, null);
                    }

                    RegisterProxy proxy = RegisterProxy.getInstance();
                    // When verifyRegisterSms accepts the message, the source SMS is deleted from
                    // the Android provider and nothing is written to the summary.
                    if (proxy.verifyRegisterSms(mAddress, mBody)) {
                        Uri androidUri = ContentUris.withAppendedId(
                                TelephonyConstant.Sms.CONTENT_URI_ANDROID, mChgMsgId);
                        mContext.getContentResolver().delete(androidUri,
                                null, null);
                        return;
                    }

                    finalValues.put("address", mAddress);
                    finalValues.put("date", mDate);
                    finalValues.put("read", mRead);
                    finalValues.put("seen", mSeen);
                    finalValues.put("type", mMsgBox);
                    finalValues.put("body", mBody);
                    finalValues.put("status", mStatus);

                    // Spam goes to the SPAM table with type 0 instead of the summary, so it gets
                    // no download, notification or popup.
                    if (MessageUtils.isFilterSpamEnabled(mContext)
                            && MessageUtils.isSpamMessage(mContext, mAddress,
                            mBody)) {
                        finalValues.put("type", 0);
                        mContext.getContentResolver().insert(TelephonyConstant.SPAM.CONTENT_URI,
                                finalValues);
                    } else {
                        // The summary row is inserted under the SMS id. The returned URI is passed
                        // to the download task and the popup.
                        Uri uri = mContext.getContentResolver().insert(
                                ContentUris.withAppendedId(
                                        TelephonyConstant.MessageSummary.SMS_CONTENT_URI,
                                        mChgMsgId),
                                finalValues);
                        long time = System.currentTimeMillis();
                        // The download, notification and popup happen only for inbox messages
                        // dated less than 20 s ago. For example, a message dated 12000 ms ago
                        // qualifies, while one dated 25000 ms ago does not.
                        if (time - mDate < 20000 && mMsgBox == 1) {
                            if (MessageUtils.isIpSmsMessage(mBody)) {
                                // The URL is everything from the first "http" to the end of the
                                // body.
                                String url = mBody.substring(mBody.indexOf("http"));
                                new IpSmsDownloadTask(mContext, uri, mBody)
                                        .execute(url);
                            } else {
                                // an IP SMS raises it once its file is downloaded
                                MessagingNotification.updateNewMessageIndicator(mContext, true);
                            }
                            if (uri != null && MessageUtils.isNeedPopupWindow(mContext)) {
                                Intent i = new Intent(mContext, PopupMessageActivity.class);
                                i.putExtra("message_address", mAddress);
                                i.putExtra("message_body", mBody);
                                i.putExtra("message_uri", uri.toString());
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // context that is not an activity.
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(i);
                            }
                        }
                    }

                    // Sets the draft flag for box 3 on both the spam and summary paths, but not
                    // after a merge or a verifyRegisterSms deletion.
                    if (mMsgBox == 3) {
                        DraftCache.getInstance().setDraftState(mThreadId, true);
                    }
                }
            } finally {
                if (null != summary) {
                    summary.close();
                    summary = null;
                }
            }
        }

        /**
         * Rewrites every SMS column of the summary row that lists this id within the app thread.
         * If no such row exists, nothing is written.
         */
        private void updateSmsValuesToSummary() {
            ContentValues finalValues = new ContentValues();
            finalValues.put("thread_id", mThreadId);
            if (TextUtils.isEmpty(mAddress)) {
                mAddress = getAddressForDraft();
                ContentValues values = new ContentValues();
                values.put("address", mAddress);
                mContext.getContentResolver().update(mResourceUri, values,
                        "_id = " + mChgMsgId, null);
            }
            finalValues.put("address", mAddress);
            finalValues.put("date", mDate);
            finalValues.put("read", mRead);
            finalValues.put("seen", mSeen);
            finalValues.put("type", mMsgBox);
            finalValues.put("body", mBody);
            finalValues.put("status", mStatus);

            StringBuilder select = new StringBuilder();
            select.append("(mid = " + mChgMsgId
                    + " or (mid like '" + mChgMsgId
                    + ",%'" + " or mid like '%,"
                    + mChgMsgId + ",%'" + " or mid"
                    + " like '%," + mChgMsgId + "'))");
            select.append(" and thread_id = "
                    + mThreadId);
            Cursor summary = mContext.getContentResolver().query(
                    TelephonyConstant.MessageSummary.CONTENT_URI,
                    new String[] {
                        "mid"
                    }, select.toString(), null, null);
            try {
                if (null != summary) {
                    if (summary.moveToFirst()) {
                        String mids = summary.getString(0);
                        Uri uri = ContentUris.withAppendedId(
                                TelephonyConstant.MessageSummary.SMS_CONTENT_URI, mChgMsgId);
                        // A row that lists several ids gets the update through a URI carrying
                        // broadcast=true; a single-id row gets it without that parameter.
                        if (mids.contains(",")) {
                            uri = uri.buildUpon()
                                    .appendQueryParameter("broadcast", "true").build();
                        }
                        mContext.getContentResolver().update(uri, finalValues, null, null);
                    }
                }
            } finally {
                if (null != summary) {
                    summary.close();
                    summary = null;
                }
            }
        }

        /**
         * The PDU is loaded from the source message and handed to PduForSummary. On MmsException
         * nothing is inserted and the draft flag is left alone.
         */
        private void insertMmsValuesToSummary() {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            GenericPdu pdu;
            try {
                pdu = persister.load(mResourceUri);
                PduForSummary summary = new PduForSummary(mContext);
                summary.insertSummary(mResourceUri, pdu);

                if (mMsgBox == 3) {
                    DraftCache.getInstance().setDraftState(mThreadId, true);
                }
            } catch (MmsException e) {
                e.printStackTrace();
            }
        }

        /**
         * The PDU is loaded before the old summary entry is deleted. If loading throws
         * MmsException, the entry is kept.
         */
        private void updateMmsValuesToSummary() {
            PduPersister persister = PduPersister.getPduPersister(mContext);
            GenericPdu pdu;
            try {
                Uri uri = ContentUris.withAppendedId(TelephonyConstant.MessageSummary.MMS_CONTENT_URI,
                        mChgMsgId);
                pdu = persister.load(mResourceUri);
                // The summary entry is removed through the MMS URI under this id, then rebuilt
                // from the freshly loaded PDU.
                mContext.getContentResolver().delete(uri, null, null);
                PduForSummary summary = new PduForSummary(mContext);
                summary.insertSummary(mResourceUri, pdu);
                if (mMsgBox == 3) {
                    DraftCache.getInstance().setDraftState(mThreadId, true);
                }
            } catch (MmsException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a comma-separated address list from the app thread's recipients. It returns null
         * when mThreadId is -1, the thread has no recipients row, or no addresses are found.
         */
        private String getAddressForDraft() {
            String recipient_ids = null;
            String final_address = null;
            if (mThreadId != -1) {
                Cursor thread = mContext.getContentResolver().query(Uri.withAppendedPath(
                        ContentUris.withAppendedId(
                                TelephonyConstant.MmsSms.CONTENT_CONVERSATIONS_URI, mThreadId),
                        "recipients"), null, null, null, null);
                try {
                    if (null != thread && thread.moveToFirst()) {
                        recipient_ids = thread.getString(thread
                                .getColumnIndexOrThrow("recipient_ids"));
                    }
                } finally {
                    if (thread != null) {
                        thread.close();
                        thread = null;
                    }
                }

                if (!TextUtils.isEmpty(recipient_ids)) {
                    // Recipient ids are space separated, so "3 7" becomes "3,7" and the query
                    // selects canonical addresses with _id in (3,7).
                    recipient_ids = recipient_ids.replace(" ", ",");
                    Cursor temp = mContext.getContentResolver().query(
                            Uri.parse("content://mms-sms/canonical-addresses"), null,
                            "_id in (" + recipient_ids + ")", null, null);
                    final StringBuilder builder = new StringBuilder();
                    try {
                        while (null != temp && temp.moveToNext()) {
                            String addr = temp.getString(temp
                                    .getColumnIndexOrThrow("address"));
                            builder.append(addr + ",");
                        }
                    } finally {
                        if (temp != null) {
                            temp.close();
                            temp = null;
                        }
                    }

                    // Drops the trailing comma, so addresses a and b become "a,b".
                    if (builder.length() > 0) {
                        final_address = builder.deleteCharAt(builder.length() - 1).toString();
                    }
                }
            }
            return final_address;
        }
    }

}
