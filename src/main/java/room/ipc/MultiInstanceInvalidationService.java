/*
 * Binder interface through which a client registers a callback under a name and gets an int client
 * id back. The client later unregisters with that id and broadcasts table invalidations tagged
 * with it. Stub decodes each transaction code into a call on the local implementation, and Proxy
 * encodes calls into parcels. The order in which each Proxy method writes fields must match the
 * order in which its Stub case reads them. register and unregister wait for a reply, while
 * broadcastInvalidation is one-way.
 */
package room.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationService extends IInterface {

	int register(MultiInstanceInvalidationCallback callback, String name) throws RemoteException;

	void unregister(MultiInstanceInvalidationCallback callback, int clientId) throws RemoteException;

	void broadcastInvalidation(int clientId, String[] tables) throws RemoteException;

	abstract class Stub extends Binder implements MultiInstanceInvalidationService {
		private static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationService";
		public Stub() { attachInterface(this, DESCRIPTOR); }
		public static MultiInstanceInvalidationService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof MultiInstanceInvalidationService)
					? (MultiInstanceInvalidationService) iin
					: new Proxy(obj);
		}
		@Override public IBinder asBinder() { return this; }

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				// Only user call codes carry an interface token to check; system codes such as
				// INTERFACE_TRANSACTION do not.
				data.enforceInterface(DESCRIPTOR);
			}
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			switch (code) {
				case TRANSACTION_register:
					// Arguments are read in the order Proxy.register writes them: callback binder,
					// then name. The returned client id is written after the no-exception marker.
					int result = register(
							MultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()),
							data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				case TRANSACTION_unregister:
					unregister(
							MultiInstanceInvalidationCallback.Stub.asInterface(data.readStrongBinder()),
							data.readInt());
					reply.writeNoException();
					return true;
				case TRANSACTION_broadcastInvalidation:
					// No reply is written, because the broadcast is sent one-way and the caller
					// passes no reply parcel.
					broadcastInvalidation(data.readInt(), data.createStringArray());
					return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must agree between Stub and Proxy;
		 * changing one side only sends calls to the wrong case.
		 */
		static final int TRANSACTION_register = FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_unregister = FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_broadcastInvalidation = FIRST_CALL_TRANSACTION + 2;

		private static class Proxy implements MultiInstanceInvalidationService {
			private IBinder mRemote;
			Proxy(IBinder remote) { mRemote = remote; }
			@Override public IBinder asBinder() { return mRemote; }

			@Override
			public int register(MultiInstanceInvalidationCallback callback, String name) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(callback);
					_data.writeString(name);
					mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
					// readException rethrows an exception reported by the remote side before the
					// client id is read.
					_reply.readException();
					return _reply.readInt();
				} finally {
					// Both parcels go back to the pool in finally, also when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregister(MultiInstanceInvalidationCallback callback, int clientId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongInterface(callback);
					_data.writeInt(clientId);
					mRemote.transact(Stub.TRANSACTION_unregister, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void broadcastInvalidation(int clientId, String[] tables) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(clientId);
					_data.writeStringArray(tables);
					// One-way, so the caller does not block while the service delivers the
					// invalidation.
					mRemote.transact(Stub.TRANSACTION_broadcastInvalidation, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
