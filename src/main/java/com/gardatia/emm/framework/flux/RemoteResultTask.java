/*
 * Client side of a remote call that answers through a binder stub. ResultStub receives
 * deliverSuccess and deliverProgress on binder threads and posts them to one handler on the main
 * looper shared by all tasks, so the result callbacks run on the main thread. finish sets done, so
 * only the first terminal message, whether success, error or cancel, produces a callback.
 * attachBinder links to the remote binder's death, so that a dead remote is reported as an error.
 */
package com.gardatia.emm.framework.flux;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.UiThread;

public abstract class RemoteResultTask implements IBinder.DeathRecipient {
    /**
     * Set by linkBinder and used by finish to remove the death link.
     */
    private volatile IBinder binder;
    private final Cancellation cancelSignal = new Cancellation();
    private volatile boolean done;
    private static final String TAG = "flux";
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_ASYNC_RESULT = 2;
    private static final int MSG_ERROR = 3;
    private static final int MSG_CANCEL = 4;

    public Cancellation getCancelSignal() {
        return cancelSignal;
    }

    private boolean isCancelled() {
        return cancelSignal.isCanceled();
    }

    @UiThread
    public abstract void onSuccess(Object result);

    @UiThread
    public abstract void onError(Throwable e);

    @UiThread
    public void onRemoteDied() {
    }

    public void onIntermediate(Object result) {
    }

    void attachBinder(IBinder binder) {
        if (binder != null) {
            linkBinder(binder);
        }
    }

    /**
     * Synchronized with finish, so a binder is never linked after the task is done, and no death
     * link is left behind.
     */
    private synchronized void linkBinder(IBinder binder) {
        if (isDone()) {
            return;
        }
        try {
            this.binder = binder;
            binder.linkToDeath(this, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            // A binder that is already dead is reported the same way as binderDied.
            postError();
        }
    }

    /**
     * This method will be called from a binder thread.
     */
    @Override
    public void binderDied() {
        postError();
    }

    /**
     * Progress that arrives after a cancel or after the terminal callback is dropped.
     */
    private void dispatchResult(Object result) {
        if (isCancelled()) {
            return;
        }
        if (isDone()) {
            return;
        }
        onIntermediate(result);
    }

    /**
     * A cancel takes priority: once the signal is set, whichever terminal message arrives first
     * yields onRemoteDied. For example, after cancel() with a success message already queued, the
     * success produces onRemoteDied and the later MSG_CANCEL is ignored.
     */
    private synchronized void finish(boolean died, Object result) {
        if (isDone()) {
            return;
        }
        done = true;
        try {
            if (isCancelled()) {
                onRemoteDied();
            } else if (died) {
                onError(new RuntimeException("remote died"));
            } else {
                onSuccess(result);
            }
        } finally {
            // The death link is removed in finally, so it is released even when a callback throws.
            if (binder != null) {
                try {
                    binder.unlinkToDeath(this, 0);
                } catch (Throwable e) {
                }
            }
        }
    }

    private static class CallbackMessage {
        final RemoteResultTask owner;
        final Object payload;

        CallbackMessage(RemoteResultTask owner,
                        Object payload) {
            this.owner = owner;
            this.payload = payload;
        }
    }

    private static class MainThreadHandler extends Handler {
        MainThreadHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            CallbackMessage message = (CallbackMessage) msg.obj;
            switch (msg.what) {
                case MSG_SUCCESS:
                    message.owner.finish(false, message.payload);
                    break;
                case MSG_ASYNC_RESULT:
                    message.owner.dispatchResult(message.payload);
                    break;
                case MSG_ERROR:
                    message.owner.finish(true, null);
                    break;
                case MSG_CANCEL:
                    message.owner.finish(false, null);
                    break;
            }
        }
    }

    private static MainThreadHandler handler;

    private static Handler getHandler() {
        // Creation is synchronized so that all tasks share a single handler.
        synchronized (AsyncTask.class) {
            if (handler == null) {
                handler = new MainThreadHandler();
            }
            return handler;
        }

    }

    /**
     * The signal is set first so that the stub drops later deliveries, and MSG_CANCEL then makes
     * finish report onRemoteDied.
     */
    public void cancel() {
        cancelSignal.cancel();
        postCancel();
    }

    RemoteCallbackInterface createStub() {
        return new ResultStub();
    }

    private boolean isDone() {
        return done;
    }

    private void postSuccess(Object bundle) {
        getHandler().obtainMessage(MSG_SUCCESS,
                new CallbackMessage(this, bundle)).sendToTarget();
    }

    private void postAsyncResult(Object bundle) {
        getHandler().obtainMessage(MSG_ASYNC_RESULT,
                new CallbackMessage(this, bundle)).sendToTarget();
    }

    private void postError() {
        getHandler().obtainMessage(MSG_ERROR,
                new CallbackMessage(this, null)).sendToTarget();
    }

    private void postCancel() {
        getHandler().obtainMessage(MSG_CANCEL,
                new CallbackMessage(this, null)).sendToTarget();
    }


    public final class ResultStub extends RemoteCallbackInterface.Stub {
        @Override
        public void deliverSuccess(Bundle result) {
            // The check runs on the binder thread, so a cancelled result is neither unpacked nor
            // posted.
            if (isCancelled()) {
                return;
            }
            final Object rs = BundleUtils.getValue(result);
            postSuccess(rs);
        }

        @Override
        public void deliverProgress(Bundle result) {
            if (isCancelled()) {
                return;
            }
            final Object rs = BundleUtils.getValue(result);
            postAsyncResult(rs);
        }

    }
}
