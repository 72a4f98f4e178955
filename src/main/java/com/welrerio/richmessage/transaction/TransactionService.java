package com.welrerio.richmessage.transaction;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs MMS transactions with the MMSC, one after another on a thread of its own. The intent
 * names the transaction by the extra "type" and the message by the extra "uri" (a string):
 * RETRIEVE_TRANSACTION fetches the message a stored notification points at, SEND_TRANSACTION
 * sends a message of the outbox, READREC_TRANSACTION sends a read report (extras "address",
 * "from", "m_id", "read_status").
 */
public class TransactionService extends Service {
    private static final String TAG = "TransactionService";

    public static final int RETRIEVE_TRANSACTION = 1;
    public static final int SEND_TRANSACTION = 2;
    public static final int READREC_TRANSACTION = 3;

    private HandlerThread mThread;
    private Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mHandler.post(new Runnable() {
            public void run() {
                Transaction transaction = intent == null ? null : transactionFor(intent);
                if (transaction != null) {
                    transaction.process();
                    Log.v(TAG, "transaction " + intent.getIntExtra("type", -1) + " ended in state "
                            + transaction.getState().getState());
                }
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private Transaction transactionFor(Intent intent) {
        int type = intent.getIntExtra("type", -1);
        String uri = intent.getStringExtra("uri");
        switch (type) {
        case RETRIEVE_TRANSACTION:
            return uri == null ? null : new RetrieveTransaction(this, Uri.parse(uri));
        case SEND_TRANSACTION:
            return uri == null ? null : new SendTransaction(this, Uri.parse(uri));
        case READREC_TRANSACTION:
            return new ReadRecTransaction(this, intent.getStringExtra("address"),
                    intent.getStringExtra("from"), intent.getStringExtra("m_id"),
                    intent.getIntExtra("read_status", 0));
        default:
            Log.w(TAG, "no transaction of type " + type);
            return null;
        }
    }

    @Override
    public void onDestroy() {
        mThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
