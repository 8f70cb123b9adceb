/*
 * A Handler that forwards each message to a callback held only weakly, so the handler does not
 * keep the callback alive. Once the callback is collected, messages are dropped without any
 * action. The first constructor binds to the calling thread's looper.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakCallbackHandler extends Handler {

    private final WeakReference<Handler.Callback> mCallbackRef;

    public WeakCallbackHandler(Handler.Callback callback) {
        super();
        mCallbackRef = new WeakReference<>(callback);
    }

    public WeakCallbackHandler(Looper looper, Handler.Callback callback) {
        super(looper);
        mCallbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        Handler.Callback callback = mCallbackRef.get();
        if (null == callback) {
            return;
        }
        callback.handleMessage(msg);
    }

}
