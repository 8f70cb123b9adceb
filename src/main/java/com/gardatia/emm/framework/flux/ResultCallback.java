/*
 * Local collector for a remote result: the value decoded by deliverSuccess is kept in a volatile
 * field that another thread can read. A null bundle leaves the earlier value in place, progress is
 * ignored, and asBinder returns null.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

class ResultCallback implements RemoteCallbackInterface {
    volatile Object result;

    @Override
    public void deliverSuccess(Bundle result) throws RemoteException {
        if (result != null) {
            this.result = BundleUtils.getValue(result);
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void deliverProgress(Bundle error) throws RemoteException {

    }
}
