package com.welrerio.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which NotificationService reports its connection state. Stub runs on
 * the receiving side, and Proxy marshals the call from the service.
 */
public interface INotificationListener extends IInterface {
	public static abstract class Stub extends Binder implements INotificationListener {
		private static final String DESCRIPTOR = "com.welrerio.notification.INotificationListener";

		static final int TRANSACTION_onStatusChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static INotificationListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof INotificationListener)) {
				return ((INotificationListener) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onStatusChanged: {
				data.enforceInterface(DESCRIPTOR);
				boolean connected = (0 != data.readInt());
				onStatusChanged(connected);
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements INotificationListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onStatusChanged(boolean connected) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(connected ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onStatusChanged, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	void onStatusChanged(boolean connected) throws RemoteException;
}
