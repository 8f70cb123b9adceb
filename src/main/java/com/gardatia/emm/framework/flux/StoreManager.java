/*
 * Keeps one store per class and moves them together through three ordered states: destroyed 0,
 * created 1 and prepared 2. setState first broadcasts the matching lifecycle action to all stores
 * through ActionSorter, then steps each store to the new state. Managers nest: a manager with a
 * parent store belongs to that store, and lookups recurse through each store's childStoreManager.
 * A small work queue lets callers post runnables that run in batches on the owner's handler
 * thread. Events, callbacks and result requests are routed to the owner's dispatcher.
 */
package com.gardatia.emm.framework.flux;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import app.fragment.DeviceInfo;

/**
 * Holds a set of stores and moves them through their lifecycle states.
 */
@SuppressWarnings("ALL")
public class StoreManager {
    /**
     * transition compares these values numerically, so their order is what defines upward and
     * downward moves.
     */
    static final int STATE_DESTROYED = 0;
    static final int STATE_CREATED = 1;
    static final int STATE_PREPARED = 2;
    private static final String TAG = "flux";
    private static final String DIR_NAME = "store";
    /**
     * Keyed by exact runtime class, so at most one instance per class exists. Access is guarded by
     * this manager's lock.
     */
    final private Map<Class<? extends FluxStore>, FluxStore> stores = new HashMap<>();

    /**
     * With no owner, setState accepts only STATE_DESTROYED.
     */
    private Flux owner;

    /**
     * exists when store add to another store, indicate who manage this store
     */
    FluxStore parent;

    /**
     * current lifecycle state of the managed stores
     */
    int currentState = StoreManager.STATE_DESTROYED;
    /**
     * flag indicate whether shutdown
     */
    private volatile boolean shutdown;


    /**
     * work queue
     */
    ArrayList<Runnable> pending;
    /**
     * A reusable buffer for drain. It only grows, and its slots are cleared after each run.
     */
    Runnable[] pendingArray;
    /**
     * A single instance, so removeCallbacks can cancel exactly the scheduled drain.
     */
    Runnable drainRunnable = new Runnable() {
        @Override
        public void run() {
            drain();
        }
    };

    StoreManager(Flux owner, FluxStore parent) {
        this.owner = owner;
        this.parent = parent;
    }

    /**
     * binds the given store to this manager
     */
    void attach(FluxStore parent1) {
        // Used for the LifeCycle: it gains this manager without entering the stores map, so
        // setState never steps it.
        parent1.parentStore = this.parent;
        parent1.storeManager = this;
    }

    /**
     * @param clazz store class
     * @return null if not found
     */
    public synchronized FluxStore getStore(Class<? extends FluxStore> clazz) {
        // The LifeCycle is not in the map, so it is returned from the owner instead.
        if (clazz == LifeCycle.class) {
            return owner.lifeCycle;
        }
        return stores.get(clazz);
    }

    public synchronized void addStore(FluxStore store) {
        // A second store of the same class is logged and dropped; the first instance stays.
        if (stores.containsKey(store.getClass())) {
            Log.e(TAG, "already add store:" + store.getClass());
            return;
        }
        store.parentStore = parent;
        // A top-level manager points its stores at owner.storeManager; a nested one uses the
        // parent's childStoreManager.
        store.storeManager = parent != null ? parent.childStoreManager : owner.storeManager;
        stores.put(store.getClass(), store);
    }

    /**
     * remove store from this manager
     */
    private synchronized void removeStore(Class<? extends FluxStore> className) {
        stores.remove(className);
    }

    public ActionTransaction newTransaction() {
        return new ActionTransaction(this);
    }

    /**
     * Stores receive the clean action before their states are written, so the journal records them
     * after cleaning.
     */
    public void persistTo(Journal journal) {
        if (journal != null) {
            List<FluxStore> stores = (List<FluxStore>) snapshotStores();
            // clean first
            ActionSorter.dispatch(owner, stores, Store.CLEAN_ACTION);
            journal.saveAll(stores);
        }
    }

    /**
     * find store even polymorphism store
     */
    public FluxStore findStore(Class className) {
        Iterable<FluxStore> iter = snapshotStores();
        for (FluxStore store : iter) {
            if (store.getClass() == className) {
                return store;
            }
            if (store.childStoreManager == null) {
                continue;
            }
            FluxStore found = store.childStoreManager.findStore(className);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @param store    store fsm transition
     * @param newState new state store will enter
     */
    void transition(FluxStore store, int newState) {
        // Switch fall-through steps through each level in turn. For example, DESTROYED to PREPARED
        // runs performCreate and then performPrepare, DESTROYED to CREATED runs only
        // performCreate, and PREPARED to DESTROYED runs performUnPrepare and then performDestroy.
        if (store.state < newState) {
            // upward
            switch (store.state) {
                case StoreManager.STATE_DESTROYED:
                    store.performCreate();
                case StoreManager.STATE_CREATED:
                    if (newState > StoreManager.STATE_CREATED) {
                        store.performPrepare();
                    }
            }
        } else {
            // downward
            switch (store.state) {
                case StoreManager.STATE_PREPARED:
                    store.performUnPrepare();
                case StoreManager.STATE_CREATED:
                    if (newState < StoreManager.STATE_CREATED) {
                        store.performDestroy();
                    }
            }
        }
        // The state is recorded only after the callbacks return, so a callback that throws leaves
        // the store at its old state.
        store.state = newState;
    }

    /**
     * Callers iterate this copy without holding the lock, so stores may be added or removed
     * meanwhile.
     */
    synchronized Iterable<FluxStore> snapshotStores() {
        return new ArrayList<>(stores.values());
    }

    void create() {
        setState(StoreManager.STATE_CREATED);
        // Work queued before or during the state change runs here on the calling thread, without
        // waiting for the handler.
        this.drain();
    }

    void prepare() {
        setState(StoreManager.STATE_PREPARED);
        this.drain();
    }

    void unprepare() {
        setState(StoreManager.STATE_CREATED);
        this.drain();
    }

    /**
     * The shutdown flag is set under the lock, so any later post is dropped. A drain already
     * scheduled on the handler is removed before the stores are destroyed.
     */
    public void destroy() {
        synchronized (this) {
            this.shutdown = true;
            owner.getHandler().removeCallbacks(this.drainRunnable);
        }
        setState(StoreManager.STATE_DESTROYED);
    }

    /**
     * @param dynamicStores stores dynamic add
     * @param retired       stores to remove
     */
    void updateStores(List<FluxStore> dynamicStores, List<FluxStore> retired) {
        // All new stores are added before any of them is started, so a starting store can already
        // find the others.
        if (dynamicStores != null) {
            for (FluxStore store : dynamicStores) {
                addStore(store);
            }
            for (FluxStore store : dynamicStores) {
                // dynamic stores start together
                transition(store, currentState);
            }
        }
        if (retired != null) {
            // Retired stores leave the map before they are destroyed, so lookups stop returning
            // them first.
            for (FluxStore store : retired) {
                removeStore(store.getClass());
            }
            for (FluxStore store : retired) {
                // recycle retired stores
                transition(store, StoreManager.STATE_DESTROYED);
            }
        }
    }

    /**
     * @param newState to which state quick manager want enter
     */
    private void setState(final int newState) {
        // A request for the current state returns early, with no broadcast and no transitions.
        if (owner == null && newState != StoreManager.STATE_DESTROYED) {
            throw new IllegalStateException("No host");
        }

        if (this.currentState == newState) {
            return;
        }

        this.currentState = newState;
        List<FluxStore> stores = (List<FluxStore>) snapshotStores();

        if (newState == StoreManager.STATE_PREPARED) {
            ActionSorter.dispatch(owner, stores, Store.PREPARED_ACTION);
        } else if (newState == StoreManager.STATE_CREATED) {
            ActionSorter.dispatch(owner, stores, Store.CREATE_ACTION);
        } else if (newState == StoreManager.STATE_DESTROYED) {
            ActionSorter.dispatch(owner, stores, Store.DESTROY_ACTION);
        }

        // A failing transition is printed, and the remaining stores are still stepped.
        for (FluxStore store : stores) {
            try {
                transition(store, newState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * clean all stores and remove their journal records
     */
    void clean(Journal journal) {
        // After the shared clean action, each store is cleaned and has its journal rows deleted,
        // one store per transaction. A store whose clean throws still has its rows deleted.
        List<FluxStore> stores = (List<FluxStore>) snapshotStores();
        ActionSorter.dispatch(owner, stores, Store.CLEAN_ACTION);
        for (FluxStore store : stores) {
            try {
                store.performClean();
            } catch (Throwable te) {
                ZLog.e(TAG, te.toString());
            }
            if (journal != null) {
                journal.deleteAll(Collections.singletonList(store));
            }
        }
    }

    /**
     * @param storeClass store full class name
     * @return state of the store
     */
    public Object getState(Class<? extends FluxStore> storeClass) {
        // A store held directly answers for itself. Otherwise the top-level store containing the
        // class answers through queryChild, and an unknown class throws IllegalArgumentException.
        FluxStore store = getStore(storeClass);
        if (store != null) {
            return store.getState();
        }
        // query from owner
        store = locateStore(storeClass);
        if (store == null) {
            throw new IllegalArgumentException("className Not found:" + storeClass.getName());
        }
        return store.queryChild(storeClass);
    }

    /**
     * @param className store class name
     * @param spec      store-specified argument
     * @return result
     */
    public Object getStateWithSpec(Class<? extends FluxStore> className, Object spec) {
        FluxStore store = getStore(className);
        if (store != null) {
            return store.getState(spec);
        }
        // query from owner
        store = locateStore(className);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        return store.queryChildStore(className, spec);
    }

    /**
     * @param clazz child store class
     * @return the store direct manage target store
     */
    FluxStore locateStore(Class<?> clazz) {
        // Unlike findStore, this returns the store of this manager whose subtree holds the class.
        // For example, if this manager holds A and A's child manager holds B, findStore(B) returns
        // B but locateStore(B) returns A.
        Iterable<FluxStore> iter = snapshotStores();
        for (FluxStore store : iter) {
            if (store.getClass() == clazz) {
                return store;
            }
            if (store.childStoreManager == null) {
                continue;
            }
            FluxStore target = store.childStoreManager.findStore(clazz);
            if (target != null) {
                // found store which indirect contain target store
                return store;
            }
        }
        return null;
    }

    /**
     * find store and post the event to it, handled asynchronously
     *
     * @param storeName valid store full class name
     * @param event     event send to store
     */
    public void dispatchEvent(Class<? extends FluxStore> storeName, Object event) {
        FluxStore store = findStore(storeName);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        owner.dispatcher.getDispatcher().postStore(store, event, -1L);
    }

    /**
     * find store and post the event to it;
     * does not block current thread, result of task will return to caller through stub
     *
     * @param storeName valid store full class name
     * @param stub      callback interface object
     * @param event     event send to store
     * @param signal    cancel handle
     */
    public void dispatchCallback(Class<? extends FluxStore> storeName,
                                 RemoteCallbackInterface stub, Object event, Cancellation signal) {

        FluxStore store = findStore(storeName);
        if (store == null) {
            throw new IllegalArgumentException("className Not found");
        }
        owner.dispatcher.getDispatcher().postStoreWithCallback(store, stub, signal, event);
    }

    public <T extends Mapper> T getStoreInterface(Class<? extends FluxStore> storeClass, Class<T> mapper) {
        // The store's interface must be assignable to the mapper type, or IllegalArgumentException
        // names both types.
        Mapper store = findStore(storeClass).asInterface();
        if (!mapper.isAssignableFrom(store.getClass())) {
            throw new IllegalArgumentException(String.format("%s is not compatible with %s", store.getClass().getSimpleName(), mapper.getSimpleName()));
        }
        return (T) store;
    }

    public Object dispatchForResult(Class<? extends FluxStore> storeClass, Object event) throws TimeoutException {
        FluxStore store;
        // findStore walks only the stores map, so the LifeCycle is taken from the owner instead.
        if (storeClass == LifeCycle.class) {
            store = owner.lifeCycle;
        } else {
            store = findStore(storeClass);
            if (store == null) {
                throw new IllegalArgumentException("className Not found");
            }
        }
        // A TimeoutException from the dispatcher reaches the caller; Flux.handleForResult turns it
        // into null.
        return owner.dispatcher.getDispatcher().postStoreForResult(store, event, 0L);
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public Object getContext() {
        // context2 is the callback object that Journal.restoreState deserialises.
        return owner.lifeCycle.context2;
    }

    public boolean isPrepared() {
        return currentState >= StoreManager.STATE_PREPARED;
    }

    /**
     * A top-level manager uses a "store" folder in the app's files directory; a nested manager
     * appends "store" to its parent store's data directory.
     */
    public File getDataDir() {
        Context context = DeviceInfo.getContext();
        if (parent == null) {
            // it's Flux
            return new File(context.getFilesDir(), DIR_NAME);
        }
        return new File(parent.getDataDir(), DIR_NAME);
    }

    public static File getDataFile(Context context, String fileName) {
        // This resolves under the same folder that a top-level manager's getDataDir returns.
        return new File(context.getFilesDir(), DIR_NAME + File.separator + fileName);
    }

    public File getExternalDir() {
        Context context = DeviceInfo.getContext();
        if (parent == null) {
            // it's Flux
            return new File(context.getExternalFilesDir(null), DIR_NAME);
        }
        return new File(parent.getExternalDataDir(), DIR_NAME);
    }

    public synchronized Set<Class<? extends FluxStore>> getStoreClasses() {
        // A copy, so callers cannot change the map and can iterate without the lock.
        return new HashSet<>(stores.keySet());
    }

    /**
     * Batches are taken under the lock and run outside it, so other threads can post meanwhile.
     * The loop repeats until the queue is empty, which also runs work posted by earlier runnables.
     * The scheduled drain is removed because this call has already taken its batch. It may run on
     * the handler thread or, through create, prepare and unprepare, on the caller's thread.
     */
    void drain() {
        while (true) {
            final int length;
            synchronized (this) {
                if (this.pending == null || this.pending.isEmpty()) {
                    return;
                }
                length = this.pending.size();
                if (this.pendingArray == null || this.pendingArray.length < length) {
                    this.pendingArray = new Runnable[length];
                }

                this.pending.toArray(this.pendingArray);
                this.pending.clear();

                Handler handler = owner.getHandler();
                handler.removeCallbacks(this.drainRunnable);
            }
            for (int i = 0; i < length; i++) {
                this.pendingArray[i].run();
                this.pendingArray[i] = null;
            }
        }

    }

    /**
     * post runnable to work loop
     *
     * @param runnable runnable to execute
     */
    public void post(Runnable runnable) {
        synchronized (this) {
            // After destroy, runnables are dropped silently.
            if (this.shutdown) {
                return;
            }

            Handler handler = owner.getHandler();
            if (pending == null) {
                pending = new ArrayList<>();
            }
            this.pending.add(runnable);
            // A drain is scheduled only when the queue goes from empty to one item, because one
            // drain takes everything. For example, posting r1 schedules a drain, posting r2 adds
            // nothing more, and that drain runs both.
            if (this.pending.size() == 1) {
                // first runnable
                handler.removeCallbacks(drainRunnable);
                handler.post(drainRunnable);
            }
        }
    }
}
