/*
 * Defines a Binder IPC contract for a notification service covering login, user lookup, one-to-one
 * and group messages, file sends and room membership. Stub is the server side: a service
 * subclasses it and implements the abstract methods, and onTransact unpacks each incoming Parcel
 * by transaction code, calls the matching method, and writes an exception header followed by the
 * result. Proxy is the client side: asInterface wraps a remote IBinder in it, and each method
 * writes the interface token and its arguments, calls transact, then reads the exception header
 * and the result. Both sides must agree on the descriptor string, the transaction codes and the
 * order of every field.
 */
package com.welrerio.notification;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;
import java.util.Map;

/**
 * This is the interface for the communication across processes.
 * All the functional methods will be located here when you want
 * to call the message, file, room related work.
 * 
 */
public interface INotificationService extends IInterface
{
	/**
	 * Server-side base class: a concrete subclass supplies the service methods, and incoming calls
	 * from other processes reach them through onTransact.
	 */
	public static abstract class Stub extends Binder implements
			INotificationService
	{
		/**
		 * Interface token that each Proxy call writes first and that enforceInterface checks on
		 * the Stub side; it is also the key under which attachInterface registers the local
		 * object, so both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.welrerio.notification.INotificationService";

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, which is 1, so login is 1 and
		 * sendMessage3 is 25. onTransact switches on these and Proxy sends them, so both processes
		 * must be built with the same numbering; inserting or reordering a constant shifts every
		 * code after it.
		 */
		static final int TRANSACTION_login = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getAccount = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_queryUser = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_sendMessage = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_isLogin = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_sendFile = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_Poke = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_registerNotificationListener = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_createRoom = (IBinder.FIRST_CALL_TRANSACTION + 8);
		static final int TRANSACTION_sendGroupMessage = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_getOccupants = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_destroyRoom = (IBinder.FIRST_CALL_TRANSACTION + 11);
		static final int TRANSACTION_quitRoom = (IBinder.FIRST_CALL_TRANSACTION + 12);
		static final int TRANSACTION_addParticipants = (IBinder.FIRST_CALL_TRANSACTION + 13);
		static final int TRANSACTION_kickParticipants = (IBinder.FIRST_CALL_TRANSACTION + 14);
		static final int TRANSACTION_joinRoom = (IBinder.FIRST_CALL_TRANSACTION + 15);
		static final int TRANSACTION_getRoomInfo = (IBinder.FIRST_CALL_TRANSACTION + 16);
		static final int TRANSACTION_sendGroupFile = (IBinder.FIRST_CALL_TRANSACTION + 17);
		static final int TRANSACTION_getGroupList = (IBinder.FIRST_CALL_TRANSACTION + 18);
		static final int TRANSACTION_getAllOccupants = (IBinder.FIRST_CALL_TRANSACTION + 19);
		static final int TRANSACTION_quitGroup = (IBinder.FIRST_CALL_TRANSACTION + 20);
		static final int TRANSACTION_queryUsers = (IBinder.FIRST_CALL_TRANSACTION + 21);
		static final int TRANSACTION_querySomeUsers = (IBinder.FIRST_CALL_TRANSACTION + 22);
		static final int TRANSACTION_sendMessage2 = (IBinder.FIRST_CALL_TRANSACTION + 23);
		static final int TRANSACTION_sendMessage3 = (IBinder.FIRST_CALL_TRANSACTION + 24);

		/**
		 * Registers this object as the local implementation for DESCRIPTOR, which is what lets
		 * asInterface hand it back directly when caller and service share a process.
		 */
		public Stub()
		{
		    this.attachInterface(this, DESCRIPTOR);
        }

		public static INotificationService asInterface(IBinder obj)
		{
			// A null binder gives a null interface rather than an exception, so callers must check
			// the result.
			if (obj == null)
			{
				return null;
			}
			// queryLocalInterface finds the object registered by the Stub constructor only when
			// the binder lives in this process; the direct cast then skips parceling entirely.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof INotificationService)
			{
				return (INotificationService) iin;
			}
			// Any other binder belongs to another process, so every call must be marshalled
			// through a Proxy.
			return new INotificationService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@SuppressWarnings("rawtypes")
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException
		{
			// Each case checks the interface token, reads arguments in exactly the order the
			// matching Proxy method wrote them, calls the implementation, and writes
			// writeNoException before any result so that the Proxy's readException sees a clean
			// header.
			switch (code)
			{
			// Answers the framework's descriptor query without enforceInterface, since that caller
			// is asking which interface this binder implements.
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_login:
			{
				// enforceInterface reads the token Proxy wrote first and throws SecurityException
				// on a mismatch, so a call meant for another interface fails before any argument
				// is read.
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.login();
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false; Proxy turns any nonzero
				// value back into true.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getAccount:
			{
				data.enforceInterface(DESCRIPTOR);
				String account = this.getAccount();
				reply.writeNoException();
				reply.writeString(account);
				return true;
			}
			case TRANSACTION_queryUser:
			{
				data.enforceInterface(DESCRIPTOR);
				// Read order matches Proxy.queryUser: a string, then an int, which here become
				// account and type.
				String account = data.readString();
				int type = data.readInt();
				Map result = this.queryUser(account, type);
				reply.writeNoException();
				// writeMap writes each entry through writeValue, so the map may be null, and its
				// keys and values must be types Parcel can write, otherwise writeMap throws a
				// RuntimeException.
				reply.writeMap(result);
				return true;
			}
			case TRANSACTION_sendMessage:
			{
				data.enforceInterface(DESCRIPTOR);
				int toAppId = data.readInt();
				String toUserName = data.readString();
				String msg = data.readString();
				boolean result = this.sendMessage(toAppId, toUserName, msg);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isLogin:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.isLogin();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_sendFile:
			{
				data.enforceInterface(DESCRIPTOR);
				int appId = data.readInt();
				String filePath = data.readString();
				String destJID = data.readString();
				// A null binder yields a null listener, matching the Proxy, which writes null when
				// no listener is given; otherwise the listener is a proxy back into the caller's
				// process.
				IFileTransferListener l = IFileTransferListener.Stub
						.asInterface(data.readStrongBinder());
				this.sendFile(appId, filePath, destJID, l);
				// sendFile returns nothing, so the reply carries only the exception header.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_Poke:
			{
				data.enforceInterface(DESCRIPTOR);
				boolean result = this.Poke();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_registerNotificationListener:
			{
				data.enforceInterface(DESCRIPTOR);
				// The listener is rebuilt from the caller's binder, so a later callback on it is
				// itself a cross-process call back into the registering process.
				INotificationListener l = INotificationListener.Stub
						.asInterface(data.readStrongBinder());
				this.registerNotificationListener(l);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_createRoom:
			{
				data.enforceInterface(DESCRIPTOR);
				String id = data.readString();
				// createStringArrayList returns null when the caller wrote a null list, so
				// createRoom can receive null participants.
				List<String> jIdsList = data.createStringArrayList();
				String result = this.createRoom(id, jIdsList);
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_sendGroupMessage:
			{
				data.enforceInterface(DESCRIPTOR);
				int appId = data.readInt();
				String destId = data.readString();
				String context = data.readString();
				boolean result = this
						.sendGroupMessage(appId, destId, context);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getOccupants:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				List<String> result = this.getOccupants(room);
				reply.writeNoException();
				// writeStringList accepts a null list, which the Proxy's createStringArrayList
				// reads back as null.
				reply.writeStringList(result);
				return true;
			}
			case TRANSACTION_destroyRoom:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				boolean result = this.destroyRoom(room);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_quitRoom:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				boolean res = this.quitRoom(room);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_addParticipants:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				// The list arrives as a fresh ArrayList built from the parcel, so the
				// implementation may keep or change it without affecting the caller.
				List<String> participants = data.createStringArrayList();
				List<String> res = this.addParticipants(room,
						participants);
				reply.writeNoException();
				reply.writeStringList(res);
				return true;
			}
			case TRANSACTION_kickParticipants:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				List<String> participants = data.createStringArrayList();
				List<String> res = this.kickParticipants(room,
						participants);
				reply.writeNoException();
				reply.writeStringList(res);
				return true;
			}
			case TRANSACTION_joinRoom:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				boolean res = this.joinRoom(room);
				reply.writeNoException();
				reply.writeInt(res ? 1 : 0);
				return true;
			}
			case TRANSACTION_getRoomInfo:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				Map res = this.getRoomInfo(room);
				reply.writeNoException();
				reply.writeMap(res);
				return true;
			}
			case TRANSACTION_sendGroupFile:
			{
				data.enforceInterface(DESCRIPTOR);
				int id = data.readInt();
				String filePath = data.readString();
				String roomJid = data.readString();
				// Same listener handling as sendFile: a null binder becomes a null listener.
				IFileTransferListener l = IFileTransferListener.Stub.asInterface(data.readStrongBinder());
				
				this.sendGroupFile(id, filePath, roomJid, l);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getGroupList:
			{
				data.enforceInterface(DESCRIPTOR);
				String user = data.readString();
				Map list = this.getGroupList(user);
				reply.writeNoException();
				reply.writeMap(list);
				return true;
			}
			case TRANSACTION_getAllOccupants:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				List<String> result = this.getAllOccupants(room);
				reply.writeNoException();
				reply.writeStringList(result);
				return true;
			}
			case TRANSACTION_quitGroup:
			{
				data.enforceInterface(DESCRIPTOR);
				String room = data.readString();
				boolean result = this.quitGroup(room);
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			}
			case TRANSACTION_queryUsers:
			{
				data.enforceInterface(DESCRIPTOR);
				List<String> result = this.queryUsers();
				reply.writeNoException();
				reply.writeStringList(result);
				return true;
			}
			case TRANSACTION_querySomeUsers:
			{
				data.enforceInterface(DESCRIPTOR);
				// readHashMap needs a class loader to rebuild Parcelable or Serializable values;
				// the Stub's own loader is used, so any such value class must be visible to it.
				ClassLoader cl = this.getClass().getClassLoader();
				Map friends = data.readHashMap(cl);
				List<String> result = this.querySomeUsers(friends);
				reply.writeNoException();
				reply.writeStringList(result);
				return true;
			}
			case TRANSACTION_sendMessage2:
			{
				data.enforceInterface(DESCRIPTOR);
				int appId = data.readInt();
				String content = data.readString();
				String toUserName = data.readString();
				boolean result = this.sendMessage2(appId, content, toUserName);
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			}
			case TRANSACTION_sendMessage3:
			{
				data.enforceInterface(DESCRIPTOR);
				int appId = data.readInt();
				String content = data.readString();
				String toUserName = data.readString();
				// The trailing int is the fourth field and is read only after both strings,
				// matching where Proxy.sendMessage3 writes it.
				int duration = data.readInt();
				boolean result = this.sendMessage3(appId, content, toUserName, duration);
				reply.writeNoException();
				reply.writeInt(result?1:0);
				return true;
			}
			}
			// Codes not handled above go to Binder.onTransact, which handles the framework's own
			// codes and returns false for any it doesn't know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side implementation that holds only the remote binder; each method obtains fresh
		 * parcels for its call, so no state carries over between calls.
		 */
		private static class Proxy implements INotificationService
		{
			private IBinder mRemote;

			Proxy(android.os.IBinder remote)
			{
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				// Returns the remote binder rather than this, so passing the Proxy on to another
				// process forwards the original service binder.
				return mRemote;
			}

			/**
			 * Not part of INotificationService; it returns the constant directly without any
			 * transaction.
			 */
			public String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public boolean login() throws RemoteException
			{
				// Parcels come from a pool; the finally block recycles both even when transact or
				// readException throws, so each Proxy method obtains and releases exactly two.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					// The token must be written first, because enforceInterface on the Stub side
					// reads it before any argument.
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes the call synchronous: the thread blocks until the service's
					// onTransact returns and fills _reply.
					mRemote.transact(TRANSACTION_login, _data, _reply, 0);
					// readException must come before the result: it consumes the header written by
					// writeNoException, or rethrows an exception reported by the service, in which
					// case no result is read.
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getAccount() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getAccount, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@SuppressWarnings("rawtypes")
			@Override
			public Map queryUser(String userName, int appId)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				Map _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Written as a string then an int; the Stub reads them back in that order, so
					// swapping these two lines would misalign every later read.
					_data.writeString(userName);
					_data.writeInt(appId);
					mRemote.transact(TRANSACTION_queryUser, _data, _reply, 0);
					_reply.readException();
					// readHashMap needs a loader for Parcelable or Serializable values in the map;
					// the Proxy's own loader is used, so those classes must be visible to it.
					ClassLoader cl = this.getClass()
							.getClassLoader();
					_result = _reply.readHashMap(cl);
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendMessage(int toAppId, String toUserName, String msg)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// Field order int, string, string is the order the Stub's sendMessage case
					// reads them.
					_data.writeInt(toAppId);
					_data.writeString(toUserName);
					_data.writeString(msg);
					mRemote.transact(TRANSACTION_sendMessage, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean isLogin() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isLogin, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void sendFile(int appId, String filePath, String destJID,
					IFileTransferListener listener) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appId);
					_data.writeString(filePath);
					_data.writeString(destJID);
					// A null listener is written as a null binder, which the Stub turns back into
					// a null listener.
					_data.writeStrongBinder((listener != null) ? listener
							.asBinder() : null);
					mRemote.transact(TRANSACTION_sendFile, _data, _reply, 0);
					// Even with no return value, readException is still needed to rethrow a
					// failure reported by the service.
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean Poke() throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_Poke, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void registerNotificationListener(
					INotificationListener listener) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					// The listener's binder is sent as a strong reference, which lets the service
					// call back into this process.
					_data.writeStrongBinder((listener != null) ? listener
							.asBinder() : null);
					mRemote.transact(TRANSACTION_registerNotificationListener,
							_data, _reply, 0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String createRoom(String room, List<String> participantsList)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(room);
					// writeStringList accepts null, which the Stub's createStringArrayList reads
					// back as null.
					_data.writeStringList(participantsList);
					mRemote.transact(TRANSACTION_createRoom, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendGroupMessage(int appId, String destId,
					String context) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(appId);
					_data.writeString(destId);
					_data.writeString(context);
					mRemote.transact(TRANSACTION_sendGroupMessage, _data,
							_reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public List<String> getOccupants(String room) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<String> _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(room);
					mRemote.transact(TRANSACTION_getOccupants, _data, _reply, 0);
					_reply.readException();
					// createStringArrayList returns null if the service wrote a null list, so
					// callers must allow for a null result.
					_result = _reply.createStringArrayList();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean destroyRoom(String room) throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(room);
					mRemote.transact(TRANSACTION_destroyRoom, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean quitRoom(String room) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					// Same code path as destroyRoom apart from the transaction code: one string
					// in, one int-encoded boolean out.
					mRemote.transact(TRANSACTION_quitRoom, parcel, reply, 0);
					reply.readException();
					res = (0 != reply.readInt());
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@Override
			public List<String> addParticipants(String room,
					List<String> participants) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> res;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					parcel.writeStringList(participants);
					mRemote.transact(TRANSACTION_addParticipants, parcel,
							reply, 0);
					reply.readException();
					// The result is a new ArrayList built from the reply parcel, so changes to it
					// stay in this process.
					res = reply.createStringArrayList();
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@Override
			public List<String> kickParticipants(String room,
					List<String> participants) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> res;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					parcel.writeStringList(participants);
					mRemote.transact(TRANSACTION_kickParticipants, parcel,
							reply, 0);
					reply.readException();
					res = reply.createStringArrayList();
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@Override
			public boolean joinRoom(String room) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean res;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					mRemote.transact(TRANSACTION_joinRoom, parcel, reply, 0);
					reply.readException();
					res = (0 != reply.readInt());
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@SuppressWarnings({ "rawtypes", "unchecked" })
			@Override
			public Map getRoomInfo(String room) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Map res;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					mRemote.transact(TRANSACTION_getRoomInfo, parcel, reply, 0);
					reply.readException();
					ClassLoader cl = this.getClass().getClassLoader();
					// Same rebuild as queryUser: an empty or null map from the service arrives as
					// an empty or null HashMap.
					res = reply.readHashMap(cl);
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@Override
			public void sendGroupFile(int id, String path, String room, IFileTransferListener listener)
					throws RemoteException
			{
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try
				{
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(id);
					_data.writeString(path);
					_data.writeString(room);
					// Null-listener handling matches sendFile.
					_data.writeStrongBinder((listener != null) ? listener
							.asBinder() : null);
					mRemote.transact(TRANSACTION_sendGroupFile, _data, _reply,
							0);
					_reply.readException();
				} finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public Map getGroupList(String user) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				Map list;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(user);
					mRemote.transact(TRANSACTION_getGroupList, parcel, reply,
							0);
					reply.readException();
					ClassLoader cl = this.getClass().getClassLoader();
					// readHashMap always builds a HashMap here, whatever Map type the service
					// returned.
					list = reply.readHashMap(cl);
				} finally
				{
					reply.recycle();
					parcel.recycle();

				}
				return list;
			}

			@Override
			public List<String> getAllOccupants(String room)
					throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> res;
				try{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					mRemote.transact(TRANSACTION_getAllOccupants, parcel, reply,
							0);
					reply.readException();
					// A null list written by the service comes back as null rather than an empty
					// list.
					res = reply.createStringArrayList();
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return res;
			}

			@Override
			public boolean quitGroup(String room) throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				boolean result;
				try
				{
					parcel.writeInterfaceToken(DESCRIPTOR);
					parcel.writeString(room);
					mRemote.transact(TRANSACTION_quitGroup, parcel, reply, 0);
					reply.readException();
					result = (0 != reply.readInt());
				} finally
				{
					reply.recycle();
					parcel.recycle();
				}
				return result;
			}

			@Override
			public List<String> queryUsers() throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> result;
				try{
				parcel.writeInterfaceToken(DESCRIPTOR);
				// No arguments follow the token; only the interface token is sent.
				mRemote.transact(TRANSACTION_queryUsers, parcel, reply, 0);
				reply.readException();
				result = reply.createStringArrayList();
				
				}finally{
					
					reply.recycle();
					parcel.recycle();
				}
				return result;
			}

			@Override
			public List<String> querySomeUsers(Map friends)
					throws RemoteException
			{
				Parcel parcel = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				List<String> result;
				try{
					parcel.writeInterfaceToken(DESCRIPTOR);
					// writeMap sends friends entry by entry and the Stub rebuilds it with
					// readHashMap, so it arrives as a HashMap whatever Map type was passed, and
					// each key and value must be writable by Parcel.
					parcel.writeMap(friends);
					mRemote.transact(TRANSACTION_querySomeUsers, parcel, reply, 0);
					reply.readException();
					result = reply.createStringArrayList();
				}finally{
					
					reply.recycle();
					parcel.recycle();
				}
				return result;
			}

            @Override
            public boolean sendMessage2(int toAppId, String toUserName, String msg) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(toAppId);
                    _data.writeString(toUserName);
                    _data.writeString(msg);
                    mRemote.transact(TRANSACTION_sendMessage2, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }

            @Override
            public boolean sendMessage3(int toAppId, String toUserName, String msg, int obtainTimeout)
                    throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(toAppId);
                    _data.writeString(toUserName);
                    _data.writeString(msg);
                    // The trailing int goes last, after both strings, which is where the Stub
                    // reads it.
                    _data.writeInt(obtainTimeout);
                    mRemote.transact(TRANSACTION_sendMessage3, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
		}
	}


	/**
	 * When called from another process, implementations run on a Binder thread and the caller
	 * stays blocked until they return, because Proxy uses a synchronous transact.
	 */
	public void sendFile(int id, String path, String toUserName,
			IFileTransferListener listener) throws RemoteException;

	public void sendGroupFile(int id, String path, String room, IFileTransferListener listener)
			throws RemoteException;

	/**
	 * Only a binder reference crosses processes; the service receives a proxy through which it can
	 * call back into the registering process.
	 */
	public void registerNotificationListener(INotificationListener listener)
			throws RemoteException;

	public boolean login() throws RemoteException;

	public String getAccount() throws RemoteException;

	/**
	 * Returns a raw Map; across processes it is copied by writeMap and readHashMap, so a remote
	 * caller gets a HashMap, and changes to it don't reach the service.
	 */
	public Map queryUser(String userName, int appId) throws RemoteException;

	public boolean sendMessage(int toAppId, String toUserName, String msg)
			throws RemoteException;

	public boolean isLogin() throws RemoteException;

	public boolean Poke() throws RemoteException;

	/**
	 * The result is sent back as a single string and may be null.
	 */
	public String createRoom(String room, List<String> participantsList)
			throws RemoteException;

	public boolean sendGroupMessage(int appId, String destId, String context)
			throws RemoteException;

	public List<String> getOccupants(String room) throws RemoteException;

	public boolean destroyRoom(String room) throws RemoteException;

	public boolean quitRoom(String room) throws RemoteException;

	public List<String> addParticipants(String room, List<String> participants)
			throws RemoteException;

	public List<String> kickParticipants(String room, List<String> participants)
			throws RemoteException;

	public boolean joinRoom(String room) throws RemoteException;

	public Map getRoomInfo(String room) throws RemoteException;
	
	public Map getGroupList(String user) throws RemoteException;

	public List<String> getAllOccupants(String room) throws RemoteException;
	
	public boolean quitGroup(String room) throws RemoteException;

	public List<String> queryUsers() throws RemoteException;

	/**
	 * The map parameter is raw; across processes its entries must be types Parcel can write.
	 */
	public List<String> querySomeUsers(Map friends) throws RemoteException;

	public boolean sendMessage2(int toAppId, String toUserName, String obtainBody) throws RemoteException;

    /**
     * The int travels as the fourth and last field of the transaction.
     */
    public boolean sendMessage3(int toAppId, String toUserName, String obtainBody, int obtainTimeout)
            throws RemoteException;

}
