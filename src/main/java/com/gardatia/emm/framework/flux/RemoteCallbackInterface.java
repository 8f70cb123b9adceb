package com.gardatia.emm.framework.flux;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The caller's side of handleForCallback: the store sends its result and its progress back
 * through this binder.
 */
public interface RemoteCallbackInterface extends IInterface {
	void deliverSuccess(Bundle result) throws RemoteException;

	void deliverProgress(Bundle progress) throws RemoteException;

	public abstract static class Stub extends Binder implements RemoteCallbackInterface {
		private static final String DESCRIPTOR = "com.gardatia.emm.framework.flux.RemoteCallbackInterface";

		static final int TRANSACTION_deliverSuccess = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_deliverProgress = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static RemoteCallbackInterface asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof RemoteCallbackInterface))) {
				return ((RemoteCallbackInterface) iin);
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

			case TRANSACTION_deliverSuccess:
			case TRANSACTION_deliverProgress: {
				data.enforceInterface(DESCRIPTOR);
				Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
				if (code == TRANSACTION_deliverSuccess) {
					deliverSuccess(bundle);
				} else {
					deliverProgress(bundle);
				}
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements RemoteCallbackInterface {
			private IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void deliverSuccess(Bundle result) throws RemoteException {
				send(TRANSACTION_deliverSuccess, result);
			}

			@Override
			public void deliverProgress(Bundle progress) throws RemoteException {
				send(TRANSACTION_deliverProgress, progress);
			}

			private void send(int code, Bundle bundle) throws RemoteException {
				Parcel _d = Parcel.obtain();
				try {
					_d.writeInterfaceToken(DESCRIPTOR);
					if (bundle != null) {
						_d.writeInt(1);
						bundle.writeToParcel(_d, 0);
					} else {
						_d.writeInt(0);
					}
					remote.transact(code, _d, null, IBinder.FLAG_ONEWAY);
				} finally {
					_d.recycle();
				}
			}
		}
	}
}
