/*
 * Delivers messages to a Handler.Callback held only weakly, so a queued handler does not keep that
 * callback from being collected. Once the callback is collected, incoming messages are dropped
 * without error. The one-argument constructor binds to the creating thread's looper.
 */
package com.velnetec.platform.performance.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler {
    private final WeakReference<Callback> callbackRef;

    public WeakCallbackHandler(Callback callback) {
        this.callbackRef = new WeakReference<>(callback);
    }

    public WeakCallbackHandler(Looper looper, Callback callback) {
        super(looper);
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Callback callback = callbackRef.get();
        if (callback == null) {
            return;
        }
        // The callback's boolean result is ignored.
        callback.handleMessage(msg);
    }
}
