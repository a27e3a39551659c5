/*
 * Binder interface for a one-way callback that receives the names of invalidated tables from
 * another process. Stub turns incoming transactions into onInvalidated calls on the local
 * implementation. Proxy packs calls into a parcel for the remote binder, and asInterface picks
 * between the two. Both sides must use the same descriptor and transaction code.
 */
package room.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MultiInstanceInvalidationCallback extends IInterface {

	void onInvalidated(String[] tables) throws RemoteException;

	abstract class Stub extends Binder implements MultiInstanceInvalidationCallback {
		private static final String DESCRIPTOR = "androidx.room.IMultiInstanceInvalidationCallback";
		public Stub() { attachInterface(this, DESCRIPTOR); }
		public static MultiInstanceInvalidationCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			// Inside the same process, the binder returns the local object itself, so calls skip
			// parceling; otherwise a Proxy wraps it.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			return (iin instanceof MultiInstanceInvalidationCallback)
					? (MultiInstanceInvalidationCallback) iin
					: new Proxy(obj);
		}
		@Override public IBinder asBinder() { return this; }

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
				// enforceInterface rejects a call whose interface token is not this descriptor.
				data.enforceInterface(DESCRIPTOR);
			}
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			} else if (code == TRANSACTION_onInvalidated) {
				onInvalidated(data.createStringArray());
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		static final int TRANSACTION_onInvalidated = FIRST_CALL_TRANSACTION;

		private static class Proxy implements MultiInstanceInvalidationCallback {
			private IBinder mRemote;
			Proxy(IBinder remote) { mRemote = remote; }
			@Override public IBinder asBinder() { return mRemote; }

			@Override
			public void onInvalidated(String[] tables) throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStringArray(tables);
					// FLAG_ONEWAY returns without waiting for the call to run, so no reply parcel
					// is passed.
					mRemote.transact(Stub.TRANSACTION_onInvalidated, _data, null, FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}
}
