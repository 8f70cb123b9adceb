/*
 * Cancellation flag that one local listener and one remote Binder signal can follow. cancel sets
 * the flag under the lock, then calls the listener and the remote outside the lock. While those
 * calls run, busy makes both setters wait, so a listener or remote is never replaced in the middle
 * of a cancel. A listener or remote set after cancellation is called at once. Signal ties a Binder
 * stub to its own Cancellation, so a cancel call from another process cancels it here.
 */
package com.gardatia.emm.framework.flux;

import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.os.RemoteException;

/**
 * 取消信号，可以通过远程信号跨进程传递取消
 */

public class Cancellation {

    private boolean busy;
    private boolean canceled;
    private CancellationSignal.OnCancelListener listener;
    private RemoteCancelSignal remote;

    /**
     * Returns true if the operation has been canceled.
     *
     * @return True if the operation has been canceled.
     */
    public boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    /**
     * Throws {@link OperationCanceledException} if the operation has been canceled.
     *
     * @throws OperationCanceledException if the operation has been canceled.
     */
    public void throwIfCanceled() {
        if (isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    /**
     * Cancels the operation and signals the cancellation listener and the remote signal.
     */
    public void cancel() {
        final CancellationSignal.OnCancelListener listener;
        final RemoteCancelSignal remote;
        synchronized (this) {
            // Only the first cancel calls the callbacks; later calls return at once.
            if (canceled) {
                return;
            }
            canceled = true;
            busy = true;
            listener = this.listener;
            remote = this.remote;
        }

        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (remote != null) {
                try {
                    remote.cancel();
                } catch (RemoteException e) {
                    // ignore
                }
            }
        } finally {
            // Runs even when the listener throws, so waiting setters are always woken.
            synchronized (this) {
                busy = false;
                notifyAll();
            }
        }
    }

    public void setOnCancelListener(CancellationSignal.OnCancelListener listener) {
        synchronized (this) {
            waitWhileBusy();
            if (this.listener == listener) {
                return;
            }
            this.listener = listener;
            // Setting a listener after cancel calls it right away, outside the lock, so the
            // callback cannot block other users of this object.
            if (!canceled || listener == null) {
                return;
            }
        }
        listener.onCancel();
    }

    public void setRemote(RemoteCancelSignal remote) {
        synchronized (this) {
            waitWhileBusy();
            if (this.remote == remote) {
                return;
            }
            this.remote = remote;
            if (!canceled || remote == null) {
                return;
            }
        }
        try {
            remote.cancel();
        } catch (RemoteException ex) {
            // ignore
        }
    }

    /**
     * Must be called while holding this object's lock; an interrupt is swallowed and the wait
     * resumes until the cancel callbacks finish.
     */
    private void waitWhileBusy() {
        while (busy) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public static RemoteCancelSignal createSignal() {
        return new Signal();
    }

    /**
     * Gives back a Cancellation only for a Signal object in this process; a Binder proxy or null
     * yields null.
     */
    public static Cancellation fromSignal(RemoteCancelSignal signal) {
        if (signal instanceof Signal) {
            return ((Signal) signal).cancellation;
        }
        return null;
    }

    private static final class Signal extends RemoteCancelSignal.Stub {
        final Cancellation cancellation = new Cancellation();

        @Override
        public void cancel() throws RemoteException {
            cancellation.cancel();
        }
    }

    public interface CancelCallback {
        void onCancel();
    }
}
