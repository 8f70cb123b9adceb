package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

class ResultCallback implements RemoteCallbackInterface {
    volatile Object result;

    @Override
    public void onResult(Bundle result) throws RemoteException {
        if (result != null) {
            this.result = BundleUtils.getValue(result);
        }
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public void onFailed(Bundle error) throws RemoteException {

    }
}
