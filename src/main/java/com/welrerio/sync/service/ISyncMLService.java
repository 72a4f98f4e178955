package com.welrerio.sync.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * SyncMLService's binder: its status (0 idle) and the callbacks of bound screens, which share its
 * process.
 */
public interface ISyncMLService extends IInterface {
    String DESCRIPTOR = "com.welrerio.sync.service.ISyncMLService";

    int getSyncStatus() throws RemoteException;

    void registerCallBack(ISyncMLCallBack callBack) throws RemoteException;

    void unregisterCallBack(ISyncMLCallBack callBack) throws RemoteException;

    void setInBackground(boolean background) throws RemoteException;

    abstract class Stub extends Binder implements ISyncMLService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISyncMLService asInterface(IBinder binder) {
            return binder == null ? null : (ISyncMLService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
