/*
 * Receives change notifications from a remote store through a Messenger and turns each incoming
 * Message into an onNotify call on a chosen Looper, which is the main one by default. getMessenger
 * lazily builds a CallbackHandler whose Messenger is handed to the remote side. detachMessenger
 * cuts that handler off from its owner and returns its Messenger so it can be unregistered. Both
 * run under one lock, so after a detach the next getMessenger yields a new handler.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.velnetec.platform.log.ZLog;

public class ObserverMessenger {
    private CallbackHandler observer;
    private final Object lock = new Object();
    private final Looper looper;
    private static final String TAG = "flux";

    static final String STORE_CLASS_KEY = "k_store_clazz";
    static final String BINDER_KEY = "k_binder";
    static final String FLAG_KEY = "k_flag";
    static final String CANCEL_KEY = "k_cancel";


    public ObserverMessenger(Looper looper) {
        this.looper = looper;
    }

    public ObserverMessenger() {
        this(Looper.getMainLooper());
    }

    /**
     * The handler calls this form with the decoded value; by default it drops the value and
     * forwards to the two-argument form, so a subclass may override either one.
     */
    public void onNotify(boolean selfChange, Class<?> valueClass, Object value) {
        onNotify(selfChange, valueClass);
    }

    public Messenger detachMessenger() {
        synchronized (lock) {
            final CallbackHandler observer = this.observer;
            if (observer != null) {
                observer.detach();
                // Clearing the field makes the next getMessenger call build a new handler instead
                // of handing out the detached Messenger.
                this.observer = null;
                return observer.messenger;
            }
        }
        return null;
    }

    /**
     * Called for a Message with no data bundle, such as the empty Message ObserverRegistry sends
     * after it re-registers.
     */
    public void onRemoteDied() {
        ZLog.d(TAG, "remote died");
    }

    public void onNotify(boolean selfChange, Class<?> valueClass) {
    }


    Messenger getMessenger() {
        synchronized (lock) {
            if (observer == null) {
                observer = new CallbackHandler(this, looper);
            }
            return observer.messenger;
        }
    }

    private static final class CallbackHandler implements Handler.Callback {
        private final Messenger messenger;
        /**
         * Volatile so a detach on another thread is seen by handleMessage on the looper thread;
         * once it is null, messages go unhandled.
         */
        private volatile ObserverMessenger owner;

        CallbackHandler(ObserverMessenger weakOwner, Looper looper) {
            this.owner = weakOwner;
            final Handler handler = new Handler(looper, this);
            messenger = new Messenger(handler);
        }

        @Override
        public boolean handleMessage(Message msg) {
            ObserverMessenger owner = this.owner;
            if (owner == null) return false;
            Bundle data = msg.peekData();
            if (data == null) {
                owner.onRemoteDied();
                return true;
            }
            data.setClassLoader(this.getClass().getClassLoader());

            boolean selfChanged = data.getBoolean(FLAG_KEY);
            String valueClassStr = data.getString(STORE_CLASS_KEY);
            try {
                // The value class arrives as a name under STORE_CLASS_KEY; a name this process
                // cannot load becomes an AssertionError on the looper thread.
                Class<?> valueClass = Class.forName(valueClassStr);
                owner.onNotify(selfChanged, valueClass, BundleUtils.getValue(data));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            return true;
        }

        public void detach() {
            this.owner = null;
        }
    }

}
