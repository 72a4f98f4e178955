/*
 * Binder interface that carries a file transfer result, an id and a success flag, across
 * processes. The receiving side extends Stub, which unpacks incoming transactions into onFinished;
 * asInterface gives callers either that local object or a Proxy that writes the same two ints into
 * a Parcel, sends them and waits for the reply.
 */
package com.welrerio.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFileTransferListener extends IInterface {
	public static abstract class Stub extends Binder implements IFileTransferListener {
		private static final String DESCRIPTOR = "com.welrerio.notification.IFileTransferListener";

		static final int TRANSACTION_onFinished = (IBinder.FIRST_CALL_TRANSACTION + 0);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IFileTransferListener asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// Within the same process the Stub itself is returned, so calls skip parceling.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && (iin instanceof IFileTransferListener)) {
				return ((IFileTransferListener) iin);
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
			case TRANSACTION_onFinished: {
				// Rejects data whose interface token differs from DESCRIPTOR; the read order below
				// must match the Proxy's write order.
				data.enforceInterface(DESCRIPTOR);
				int id = data.readInt();
				// Booleans travel as ints: any nonzero value is true, and the Proxy writes 1 or 0.
				boolean success = (0 != data.readInt());
				onFinished(id, success);
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}

		}
		private static class Proxy implements IFileTransferListener {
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
			public void onFinished(int seq, boolean running) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(seq);
					data.writeInt(running ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_onFinished, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
	void onFinished(int id, boolean success) throws RemoteException;
}
