package com.welrerio.sync.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.ContactsContract.RawContacts;

import com.welrerio.common.account.AccountAdapter;
import com.welrerio.common.contact.ContactsHelper;
import com.welrerio.common.util.BLog;
import com.welrerio.sync.changelog.ChangeLogCollection;
import com.welrerio.sync.client.common.ContactLock;
import com.welrerio.sync.client.common.SyncDeviceContext;
import com.welrerio.sync.client.vdata.card.ContactsVCardOperator;
import com.welrerio.sync.ds.config.StoredataSetting;
import com.welrerio.sync.ds.config.SyncProfile;
import com.welrerio.sync.ds.datastore.contacts.ContactsInterface;
import com.welrerio.sync.provider.SyncMLDb;

import java.util.ArrayList;
import java.util.List;

/**
 * Syncs the contacts of the com.welrerio account with the SyncML server. Started with the extras
 * "oms.android.syncml.profile" (long), "oms.android.syncml.mode" (alert code, 200 two-way) and
 * "oms.android.syncml.items" (datastores; 0 is the contacts). Each session is written to the
 * sync log; when it succeeds the anchor moves on and the change log keeps what the server now
 * holds. Bound screens get the callbacks.
 */
public class SyncMLService extends Service {
    private static final String TAG = "SyncMLService";
    static final String SERVER = "http://sync.service.example/syncml";

    private static volatile int sStatus;
    private final List<ISyncMLCallBack> mCallBacks = new ArrayList<ISyncMLCallBack>();
    private Handler mMainHandler;

    private final ISyncMLService.Stub mBinder = new ISyncMLService.Stub() {
        @Override
        public int getSyncStatus() {
            return sStatus;
        }

        @Override
        public void registerCallBack(ISyncMLCallBack callBack) {
            synchronized (mCallBacks) {
                mCallBacks.add(callBack);
            }
        }

        @Override
        public void unregisterCallBack(ISyncMLCallBack callBack) {
            synchronized (mCallBacks) {
                mCallBacks.remove(callBack);
            }
        }

        @Override
        public void setInBackground(boolean background) {
            BLog.d(TAG, "in background: " + background);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        synchronized (mCallBacks) {
            mCallBacks.clear();
        }
        return super.onUnbind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || sStatus != 0) {
            return START_NOT_STICKY;
        }
        final int mode = intent.getIntExtra("oms.android.syncml.mode", 200);
        final long profile = intent.getLongExtra("oms.android.syncml.profile", SyncProfile.defaultProfile(this));
        int[] items = intent.getIntArrayExtra("oms.android.syncml.items");
        if (items != null && items.length > 0 && items[0] != 0) {
            return START_NOT_STICKY;
        }
        if (!ContactLock.lockStatus(ContactLock.SYNC)) {
            callBack(-1, ContactLock.getErrorMsg(this));
            return START_NOT_STICKY;
        }
        sStatus = 1;
        new Thread("syncml") {
            @Override
            public void run() {
                try {
                    sync(mode, profile);
                } finally {
                    ContactLock.unLockStatus(ContactLock.SYNC);
                    sStatus = 0;
                    callBack(0, null);
                    stopSelf();
                }
            }
        }.start();
        return START_NOT_STICKY;
    }

    private void sync(int mode, long profile) {
        callBack(-2, null);
        Account account = ContactsHelper.getWelrerioAccount(this);
        SyncDeviceContext device = new SyncDeviceContext(this);
        long start = System.currentTimeMillis();
        SyncMLSession session = null;
        long datastore = SyncProfile.getContactDatastore(this, profile);
        ContactsInterface store = new ContactsInterface(getContentResolver(), new ContactsVCardOperator(false),
                "text/x-vcard", "0:", RawContacts.CONTENT_URI);
        int result;
        if (account == null) {
            result = 401;
        } else {
            session = new SyncMLSession(getContentResolver(), store, account,
                    System.getProperty("welrerio.syncml.server", SERVER), new StoredataSetting(datastore).getRemoteUri(),
                    device.getDeviceId(), AccountAdapter.getUserID(this), AccountAdapter.getSessionId(this));
            try {
                result = session.run(mode, device.getLastAnchor(), start, new SyncMLSession.PhaseListener() {
                    @Override
                    public void onPhase(int phase) {
                        callBack(phase, null);
                    }
                });
            } catch (Exception e) {
                BLog.e("sync failed: " + e);
                result = -1;
            }
        }
        if (result == 0) {
            device.setLastAnchor(start);
            new ChangeLogCollection(getContentResolver()).saveSyncedItems(store, datastore);
        }
        callBack(result == 0 ? -4 : -3, null);
        writeLog(result, session == null ? mode : session.syncMode, start, session == null ? new int[12] : session.counts);
    }

    private void writeLog(int result, int mode, long start, int[] counts) {
        String[] names = { "clientAdd", "clientAddFail", "clientDel", "clientDelFail", "clientModify",
                "clientModifyFail", "serverAdd", "serverAddFail", "serverDel", "serverDelFail", "serverModify",
                "serverModifyFail" };
        ContentValues v = new ContentValues();
        v.put("result", result);
        v.put("syncMode", mode);
        v.put("start", start);
        v.put("end", System.currentTimeMillis());
        v.put("source", "contacts");
        for (int i = 0; i < names.length; i++) {
            v.put(names[i], counts[i]);
        }
        SQLiteOpenHelper helper = SyncMLDb.openHelper(this);
        helper.getWritableDatabase().insert(SyncMLDb.SyncLog.TABLE, null, v);
        helper.close();
    }

    /**
     * On the main thread: phase 1..6, 0 the end, -2 the beginning, -3/-4 the contacts item failed
     * or completed, -1 an alert message.
     */
    private void callBack(final int what, final String message) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<ISyncMLCallBack> callBacks;
                synchronized (mCallBacks) {
                    callBacks = new ArrayList<ISyncMLCallBack>(mCallBacks);
                }
                for (ISyncMLCallBack cb : callBacks) {
                    try {
                        if (what > 0) {
                            cb.handleSyncPhase(what);
                        } else if (what == 0) {
                            cb.syncEnd();
                        } else if (what == -2) {
                            cb.syncBegin();
                        } else if (what == -1) {
                            cb.handleAlertMsg(message);
                        } else {
                            cb.updateSyncItemStatus(0, what == -4 ? 4 : 3);
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
