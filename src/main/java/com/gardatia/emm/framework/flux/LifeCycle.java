package com.gardatia.emm.framework.flux;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fragment.ProcessLock;
import app.fragment.ObjectUtils;

/**
 * Root store that drives create, prepare, unprepare and destroy for the whole store tree and
 * records progress in the journal.
 */
public class LifeCycle extends FluxStore {
    /**
     * Static, so every instance shares one callback; onCreate and prepare call it without a null
     * check, so it must be set first.
     */
    private static volatile Flux.LifeCallback lifeCallback;
    Object context2;
    /**
     * 0 means not prepared and 2 means prepared; handleForResult reads 2 to decide whether
     * unprepare must run.
     */
    volatile int state2 = 0;
    private volatile Journal manager;

    LifeCycle(Flux controller, Journal manager) {
        super(controller);
        this.manager = manager;
    }

    public static Flux.LifeCallback getLifeCallback() {
        return lifeCallback;
    }

    public static void setLifeCallback(Flux.LifeCallback callback) {
        LifeCycle.lifeCallback = callback;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Orders every store for each lifecycle action before any of them is dispatched.
        sortActions();
        ProcessLock lock = Flux.createLock();
        // The lock is acquired and released at once, so this only waits until another process lets
        // go of it.
        try {
            lock.acquire(1, 1, true);
        } finally {
            lock.release();
        }
        // Restoring may set context2 and state2 from a saved session; the check below depends on
        // them.
        manager.restoreState(this);

        // A saved context with state 0 means the last run was torn down before it was prepared.
        // Saved states are restored, the looper is stopped and the callback is told to finish, so
        // creation is skipped.
        if (context2 != null && state2 == 0) {
            //no prepare no call onUnPrepared
            ZLog.c("flux", ObjectUtils.toDisplayString(getState()));
            manager.restoreStates();
            getHandler().getLooper().quit();
            lifeCallback.prepare();
            return;
        }
        // Cleared so a later getState does not show the context from the previous run.
        context2 = null;
        storeManager.create();
        prepare(false);
    }

    private void sortActions() {
        List<Store> actions = Arrays.asList(Store.CREATE_ACTION, Store.PREPARED_ACTION, Store.DESTROY_ACTION, Store.CLEAN_ACTION);
        ArrayList<FluxStore> stores = new ArrayList<>();
        collectStores(storeManager, stores);
        for (Store action : actions) {
            ActionSorter.dispatch(controller, stores, action);
        }
    }

    /**
     * Depth-first: each store comes before its children, so the sorter sees parents first.
     */
    private void collectStores(StoreManager storeManager, List<FluxStore> stores) {
        for (FluxStore store : storeManager.snapshotStores()) {
            stores.add(store);
            if (store.childStoreManager != null) {
                collectStores(store.childStoreManager, stores);
            }
        }
    }

    @Override
    public void update(Store action, Object state) {
        super.update(action, state);
        // An update prepares synchronously, which also marks the state as prepared and notifies
        // all stores.
        prepare(true);
    }

    @Override
    public Object handleForResult(Object context) {
        // The context and state 0 are saved before teardown so that a restart can tell the stop
        // was deliberate.
        this.context2 = context;
        storeManager.persistTo(manager);
        manager.saveState(this, 0, context);
        // Unprepare runs only if prepare had finished; destroy always runs.
        if (state2 == 2) {
            storeManager.unprepare();
        }
        storeManager.destroy();
        storeManager.clean(manager);
        state2 = 0;
        notifyStateChanged();
        // Stopping the looper ends this store's thread; nothing handled here runs after this
        // return.
        handler.getLooper().quit();
        return true;
    }

    /**
     * With sync false, prepare is posted to the handler and state2 is set to 2 once it has run;
     * only the sync path saves it.
     */
    private void prepare(boolean sync) {
        if (lifeCallback.isReady()) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getStoreManager().prepare();
                    state2 = 2;
                }
            };
            if (sync) {
                runnable.run();
                state2 = 2;
                manager.saveState(this, 2, context2);
                notifyStateChanged();
                dispatcher.dispatchToAll(this);
            } else {
                handler.post(runnable);
            }
        } else if (!sync) {
            for (Class<? extends Store> clazz : lifeCallback.listStoreClasses()) {
                dispatcher.registerStore(clazz, this);
            }
        }
    }

    @Override
    public Object getState() {
        return "state:" + state2 + "\tcontext:" + context2;
    }
}
