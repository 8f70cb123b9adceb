/*
 * Keeps one instance per Store class, created on first registration, and attaches FluxStore
 * observers to it. Actions are routed by store class: outside the daemon process dispatchAction
 * sends them over a content provider call, while inside it sendAction and sendActionSync transform
 * the action with the store and hand it to a lazily created ActionDispatcher. The instance map is
 * guarded by locking the map itself.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velnetec.platform.log.ZLog;

import java.util.HashMap;
import java.util.Map;

import app.fragment.DeviceInfo;
import app.fragment.ObjectUtils;
import app.fragment.TaskExecutor;

public class FluxManager {

    private static final String TAG = "flux";

    private final Map<Class<? extends Store>, Store> instances;

    private ActionDispatcher dispatcher;
    private Flux owner;

    FluxManager(Flux owner) {
        this.instances = new HashMap<>();
        this.owner = owner;
    }

    /**
     * The store class needs an accessible no-argument constructor; a failure to create it is
     * rethrown as IllegalStateException. Creation happens under the map lock, so two callers never
     * make two instances, while addObserver runs after the lock is released.
     */
    public void registerStore(Class<? extends Store> modelStore, FluxStore callback) {
        Store<?> store;
        synchronized (instances) {
            store = instances.get(modelStore);
            if (store == null) {
                try {
                    store = modelStore.newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                instances.put(modelStore, store);
            }
        }
        store.addObserver(callback);
    }

    public void unregisterStore(Class<? extends Store> modelStore, FluxStore callback) {
        Store<?> store;
        synchronized (instances) {
            store = instances.get(modelStore);
        }
        if (store == null) {
            ZLog.e(TAG, "not registered yet:" + modelStore + callback);
            return;
        }
        store.removeObserver(callback);
    }

    /**
     * Removes the target as an observer from every store created so far, holding the map lock
     * throughout.
     */
    void dispatchToAll(FluxStore target) {
        synchronized (instances) {
            for (Store store : instances.values()) {
                store.removeObserver(target);
            }
        }
    }

    public static void dispatchAction(final Class<? extends Store> storeClass, final Object action) {
        // Outside the daemon the action goes through the provider method "storeaction_ipc" with
        // the store class name as the argument, so the action must be a type BundleUtils.putValue
        // accepts.
        if (!DeviceInfo.isDaemon()) {
            //forward the action to the daemon process
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Context ctx = DeviceInfo.getContext();
                    Bundle args = new Bundle();
                    BundleUtils.putValue(args, action);
                    ctx.getContentResolver().call(Flux.getAuthority(), "storeaction_ipc", storeClass.getName(), args);
                }
            };
            // On the main thread the blocking provider call is moved to TaskExecutor; on any other
            // thread it runs inline.
            if (DeviceInfo.isMainThread()) {
                TaskExecutor.getInstance().execute(r);
            } else {
                r.run();
            }
        } else {
            Flux.getDispatcher().sendAction(storeClass, action);
        }
    }

    public void sendAction(Class<? extends Store> modelStore, Object action) {
        Store<?> s;
        synchronized (instances) {
            s = instances.get(modelStore);
        }

        // Actions for a store class that was never registered are dropped without a log.
        if (s == null) {
            return;
        }
        action = s.transform(action);

        // A timeout of -1 queues the action and returns without waiting.
        getDispatcher().postAction(s, action, -1);
    }

    /**
     * Waits with no limit (timeout 0) until every observer has handled the action, then returns
     * the store; returns null when the class was never registered.
     */
    public <T extends Store> T sendActionSync(Class<T> modelStore, Object action) {
        Store<?> s;
        synchronized (instances) {
            s = instances.get(modelStore);
        }

        if (s == null) {
            ZLog.c(TAG, "sendActionSync:" + modelStore + ObjectUtils.truncatedString(action));
            return null;
        }
        action = s.transform(action);
        return (T) getDispatcher().postAction(s, action, 0);
    }

    /**
     * Created on first use with the owner's handler; synchronized so concurrent first calls share
     * one dispatcher.
     */
    synchronized ActionDispatcher getDispatcher() {
        if (this.dispatcher != null) {
            return this.dispatcher;
        } else {
            Handler handler = owner.getHandler();
            this.dispatcher = new ActionDispatcher(owner, handler);
            return this.dispatcher;
        }
    }
}
