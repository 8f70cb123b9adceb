/*
 * Binder interface, written by hand, with one one-way cancel call. Stub is the receiving side: it
 * answers the descriptor query and turns a cancel transaction into a cancel call. Proxy is the
 * calling side: it writes the interface token and sends the transaction without waiting.
 * asInterface returns the local object when the Binder lives in the same process, and a Proxy
 * otherwise.
 */
package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteCancelSignal extends IInterface {
	void cancel() throws RemoteException;

	public abstract static class Stub extends Binder implements RemoteCancelSignal {
		/**
		 * Both sides must use the same descriptor; enforceInterface and queryLocalInterface match
		 * on it.
		 */
		private static final String DESCRIPTOR = "com.gardatia.emm.framework.flux.IUCancellationSignal";

		static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static RemoteCancelSignal asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A same-process Binder resolves to its own Stub, so the caller gets the original
			// object rather than a proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof RemoteCancelSignal))) {
				return ((RemoteCancelSignal) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch(code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_cancel: {
				// Checks the token that Proxy.cancel writes before acting on the call.
				data.enforceInterface(DESCRIPTOR);
				cancel();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements RemoteCancelSignal {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			public String getInterfaceDescriptor() {
				return (DESCRIPTOR);
			}

			@Override
			public void cancel() throws RemoteException {
				Parcel _d = Parcel.obtain();
				try {
					_d.writeInterfaceToken(DESCRIPTOR);

					// One-way: the caller does not block and gets no reply, so failures inside the
					// receiver's cancel never reach it.
					remote.transact(TRANSACTION_cancel, _d, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_d.recycle();
				}
			}

		}
	}
}
