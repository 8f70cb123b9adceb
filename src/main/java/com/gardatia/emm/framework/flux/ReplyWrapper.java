/*
 * Server-side reply channel for a remote call. It wraps the caller's RemoteCallbackInterface with
 * a Cancellation and sends results as bundles through deliverSuccess and deliverProgress, which
 * RemoteResultTask's ResultStub receives. It is itself a Cancellation and reports the wrapped
 * signal's state.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.IBinder;
import android.os.RemoteException;

public class ReplyWrapper extends Cancellation {
    private final RemoteCallbackInterface callback;
    private final Cancellation signal;

    ReplyWrapper(RemoteCallbackInterface callback,
                 Cancellation signal) {
        this.callback = callback;
        this.signal = signal;
    }

    @Override
    public boolean isCanceled() {
        // With no signal, the call never counts as cancelled.
        return signal != null && signal.isCanceled();
    }

    public void reply(Object result) {
        // A null result is sent as a null bundle, and a RemoteException from a caller that is gone
        // is swallowed, so reply never throws it.
        if (signal == null || !signal.isCanceled()) {
            Bundle bundleResult = null;
            if (result != null) {
                bundleResult = new Bundle();
                BundleUtils.putValue(bundleResult, result);
            }
            try {
                callback.deliverSuccess(bundleResult);
            } catch (RemoteException remoteEx) {
            }
        }
    }

    public void replyProgress(Object result) {
        if (signal == null || !signal.isCanceled()) {
            Bundle bundleResult = null;
            if (result != null) {
                bundleResult = new Bundle();
                BundleUtils.putValue(bundleResult, result);
            }
            try {
                callback.deliverProgress(bundleResult);
            } catch (RemoteException remoteEx) {
            }
        }
    }

    /**
     * Returns the binder of the caller's callback object.
     */
    public IBinder waitWhileBusy() {
        return callback.asBinder();
    }

    @Override
    public void setOnCancelListener(CancellationSignal.OnCancelListener listener) {
        signal.setOnCancelListener(listener);
    }
}
