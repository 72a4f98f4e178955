package com.welrerio.sync.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What SyncMLService tells a bound screen about a sync. Phases run 1 (connecting) to 6 (done);
 * an item's status is 3 on error, 4 when completed. The service calls these on the main thread.
 */
public interface ISyncMLCallBack extends IInterface {

    void syncBegin() throws RemoteException;

    void syncEnd() throws RemoteException;

    void handleSyncPhase(int phase) throws RemoteException;

    void updateSyncItemStatus(int item, int status) throws RemoteException;

    void handleAlertMsg(String msg) throws RemoteException;

    void handleCallBack(String message) throws RemoteException;

    void handleRegisterCallBack(String message, boolean registered) throws RemoteException;

    /**
     * A callback held in the service's own process.
     */
    abstract class Stub extends Binder implements ISyncMLCallBack {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
