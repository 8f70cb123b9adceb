/*
 * Loads the state objects for a set of classes in the background and keeps them in a merged cache.
 * On the first load it subscribes to each class through Flux and marks every class pending; each
 * notification adds that class to pendingClasses and signals a content change. loadStores fetches
 * only the pending classes, and mergeResult, on the UI thread, drops them from pending, merges
 * them into resultCache and delivers the whole cache while started. Resetting cancels loading,
 * clears the cache and unsubscribes.
 */
package com.gardatia.emm.framework.flux;

import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.os.OperationCanceledException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import app.fragment.DeviceInfo;

public class StoreLoader extends AsyncTaskLoader<Map<Class<?>, Object>> {
    private final Set<? extends Class<?>> classes;
    /**
     * Created per load under the loader's lock and set to null when that load ends, so
     * cancelLoadInBackground only affects a load in progress.
     */
    private AtomicBoolean cancelFlag;

    private volatile boolean registered;
    private Map<Class<?>, Object> resultCache;
    protected boolean sticky;
    protected boolean cacheEnabled = true;
    /**
     *
     *等待加载的state类，注册监听器时及收到通告时添加，结果合并后移除
     */
    private final Set<Class<?>> pendingClasses = new HashSet<Class<?>>();

    /**
     * A cancelled load's map is cleared, and subscriptions are dropped if the loader has already
     * been reset.
     */
    @Override
    public void onCanceled(Map<Class<?>, Object> data) {
        releaseResult((Map<Class<?>, Object>) data);
    }

    @Override
    @UiThread
    public void deliverResult(Map<Class<?>, Object> result) {
        mergeResult((Map<Class<?>, Object>) result);
    }

    @Override
    @WorkerThread
    public Map<Class<?>, Object> loadInBackground() {
        return loadStores();
    }

    private final ObserverMessenger listener = new ObserverMessenger() {
        @Override
        public void onNotify(boolean sticky, Class<?> clazz) {
            // Locks the loader, so this add is serialized with the loader's own synchronized
            // blocks.
            synchronized (StoreLoader.this) {
                pendingClasses.add(clazz);
            }
            onContentChanged();
        }

        // Nothing is added to pendingClasses here, so the reload it triggers fetches only classes
        // that are still pending.
        @Override
        public void onRemoteDied() {
            super.onRemoteDied();
            onContentChanged();
        }
    };

    @UiThread
    public StoreLoader(Set<? extends Class<?>> clazz) {
        super(DeviceInfo.getContext());
        this.classes = clazz;
        this.sticky = true;
    }

    @UiThread
    public StoreLoader(Class<?>... clazz) {
        super(DeviceInfo.getContext());
        this.classes = new HashSet<>(Arrays.asList(clazz));
        this.sticky = true;
    }

    /**
     * Throws OperationCanceledException if the load was cancelled before fetching began. Pending
     * classes are copied under the lock, so notifications arriving during the fetch are left for
     * the next load; if cancelFlag is set mid-fetch the loop stops and a partial map is returned.
     */
    @WorkerThread
    public Map<Class<?>, Object> loadStores() {
        Set<Class<?>> _classes;
        registerStores();
        synchronized (this) {
            if (this.isLoadInBackgroundCanceled()) {
                throw new OperationCanceledException();
            } else {
                this.cancelFlag = new AtomicBoolean();
                _classes = new HashSet<>(pendingClasses);
            }
        }

        Map stores;
        try {
            stores = new HashMap<>();
            for (Class<?> cls : _classes) {
                if (this.cancelFlag.get()) {
                    break;
                }
                stores.put(cls, createStore(cls));
            }
        } finally {
            synchronized (this) {
                // Cleared under the lock, so cancelLoadInBackground() called after the load finishes has nothing to
                // set.
                this.cancelFlag = null;
            }
        }

        return stores;
    }

    protected Object createStore(Class<?> cls) {
        return Flux.getState(cls);
    }

    @Override
    public void cancelLoadInBackground() {
        synchronized (this) {
            if (cancelFlag != null) {
                this.cancelFlag.set(true);
            }
        }
    }

    /**
     * After a reset the incoming map is cleared and nothing is delivered. Otherwise a later result
     * goes into a new map rather than the cached one, so the map already delivered is not changed
     * in place; example: cache {A, B} plus loaded {B} gives a new map with A kept and B replaced.
     */
    @UiThread
    public void mergeResult(Map<Class<?>, Object> stores) {
        if (this.isReset()) {
            stores.clear();
        } else {
            synchronized (this) {
                pendingClasses.removeAll(stores.keySet());
            }
            if (this.resultCache == null) {
                this.resultCache = stores;
            } else {
                this.resultCache = new HashMap<>(this.resultCache);
                this.resultCache.putAll(stores);
            }

            if (this.isStarted()) {
                super.deliverResult(this.resultCache);
            }
        }

    }

    /**
     * The flag is checked once without the lock and again with it, so later loads skip locking and
     * subscriptions are made only once per registration.
     */
    private void registerStores() {
        if (!this.registered) {
            synchronized (this) {
                if (!this.registered) {
                    for (Class clz : this.classes) {
                        Flux.subscribe(clz, this.listener, this.sticky);
                    }
                    pendingClasses.addAll(this.classes);
                    this.registered = true;
                }
            }
        }

    }

    private void unregisterStores() {
        if (this.registered) {
            synchronized (this) {
                if (this.registered) {
                    Flux.unsubscribe(this.listener);
                    this.registered = false;
                }
            }
        }

    }

    /**
     * With caching on, a cache present and no content change, the cache is redelivered and no load
     * runs; a content change, a missing cache or disabled caching starts a load instead. Example:
     * a notification arriving while stopped leaves changed true, so starting again runs a fresh
     * load.
     */
    @Override
    protected void onStartLoading() {
        boolean changed = this.takeContentChanged();
        if (cacheEnabled && this.resultCache != null && !changed) {
            this.mergeResult(this.resultCache);
        }
        if (!cacheEnabled || changed || this.resultCache == null) {
            this.forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }

    public void releaseResult(Map<Class<?>, Object> data) {
        if (data != null) {
            data.clear();
        }
        if (this.isReset()) {
            unregisterStores();
        }
    }

    /**
     * Stops loading first, then empties and drops the cache and unsubscribes; registered becomes
     * false, so the next load subscribes again and marks every class pending.
     */
    @Override
    protected void onReset() {
        this.onStopLoading();
        if (this.resultCache != null) {
            resultCache.clear();
        }
        unregisterStores();
        this.resultCache = null;
    }
}
