/*
 * Registers ObserverMessenger instances with the store's content provider through
 * ContentResolver.call and keeps one ObserverRecord per registration, linked to the binder the
 * provider returns. When that binder dies, the record waits 500 ms on a background thread and then
 * re-registers. It then sends the observer an empty Message, which ObserverMessenger reports
 * through onRemoteDied. The observers list is guarded by lock, while the provider calls in
 * register and unregister run outside it.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import app.fragment.AutoHandlerThread;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class ObserverRegistry {
    /**
     * Holds one record per successful register call; an observer registered twice has two records,
     * and removeObserverLocked drops them all.
     */
    private List<ObserverRecord> observers = new ArrayList<ObserverRecord>();
    private final UriDispatcher dispatcher;
    private final Object lock = new Object();
    private final AutoHandlerThread executor;
    private final Context context;
    private static final String TAG = "flux";

    ObserverRegistry(Context context) {
        this.context = context;
        dispatcher = new UriDispatcher();
        executor = new AutoHandlerThread(null, TAG);
    }

    UriDispatcher getDispatcher() {
        return dispatcher;
    }

    private void removeObserverLocked(ObserverMessenger observer) {
        Iterator<ObserverRecord> iter = observers.iterator();
        while (iter.hasNext()) {
            ObserverRecord record = iter.next();
            if (record.observer == observer) {
                iter.remove();
                try {
                    record.binder.unlinkToDeath(record, 0);
                } catch (Throwable ignor) {
                }
            }
        }
        ZLog.c(TAG, "removeObserverLocked:" + observers.size());
    }

    //should run on lock
    private boolean removeRecord(ObserverRecord record) {
        Iterator<ObserverRecord> iter = observers.iterator();
        while (iter.hasNext()) {
            ObserverRecord current = iter.next();
            if (current == record) {
                iter.remove();
                try {
                    current.binder.unlinkToDeath(current, 0);
                } catch (Throwable ignor) {
                }
                return true;
            }
        }
        return false;
    }

    private void addRecord(ObserverMessenger observer, String className, boolean selfChange, IBinder binder) {
        final ObserverRecord record = new ObserverRecord(observer, className, selfChange, binder);
        observers.add(record);
    }

    /**
     * Non-static so its callbacks can reach the registry's executor, lock and register method.
     */
    private class ObserverRecord implements IBinder.DeathRecipient {
        final boolean flag;
        final String className;
        public final ObserverMessenger observer;
        public final IBinder binder;

        ObserverRecord(ObserverMessenger observer, String className, boolean flag, IBinder binder) {
            this.observer = observer;
            this.binder = binder;
            this.className = className;
            this.flag = flag;
            try {
                binder.linkToDeath(this, 0);
            } catch (RemoteException e) {
                binderDied();
            }
        }

        @Override
        public void binderDied() {
            ZLog.c(TAG, "binderDied");
            // re-register after a short delay once the remote side is gone
            executor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        reregister();
                    }
                }
            }, 500);
        }

        private void reregister() {
            // A false result means unregister already dropped this record during the delay, so
            // nothing is re-registered.
            if (!removeRecord(this)) {
                //there is no exist reference.
                return;
            }
            try {
                // The Runnable already holds lock here; Java monitors are reentrant, so the
                // synchronized block inside register does not block.
                ObserverRegistry.this.register(observer, className, flag);
                // The empty Message carries no data, so ObserverMessenger.handleMessage sends it
                // to onRemoteDied.
                observer.getMessenger().send(Message.obtain());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean register(ObserverMessenger observer, String className, boolean flag) {
        final Bundle params = new Bundle();
        params.putParcelable(ObserverMessenger.BINDER_KEY, observer.getMessenger());
        params.putString(ObserverMessenger.STORE_CLASS_KEY, className);
        params.putBoolean(ObserverMessenger.FLAG_KEY, flag);
        Bundle extra = context.getContentResolver().call(Flux.getAuthority(),
                "storeregister", null, params);
        // A null reply means the provider did not take the registration, so no record is kept.
        if (extra == null) return false;
        extra.setClassLoader(this.getClass().getClassLoader());
        final IBinder binder = extra.getBinder(ObserverMessenger.BINDER_KEY);
        synchronized (lock) {
            addRecord(observer, className, flag, binder);
            return true;
        }
    }

    /**
     * The provider is told first; afterwards every local record for this observer is dropped
     * whatever the call returned.
     */
    void unregister(ObserverMessenger observer) {
        Bundle params = new Bundle();
        params.putParcelable(ObserverMessenger.BINDER_KEY, observer.getMessenger());
        context.getContentResolver().call(Flux.getAuthority(),
                "storeunregister", null, params);
        synchronized (lock) {
            removeObserverLocked(observer);
        }
    }
}
