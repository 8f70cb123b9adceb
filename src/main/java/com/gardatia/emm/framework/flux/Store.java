/*
 * Base class of dispatched actions. It keeps the stores observing it as weak references under the
 * observers list's lock. It can also record one result or error for each store class on a clone
 * made by withFreshResults. The four lifecycle constants are shared instances that the sorter
 * recognises by identity. transform casts the payload to the action's type.
 */
package com.gardatia.emm.framework.flux;

import com.velnetec.platform.log.ZLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分发给各个store的动作。以弱引用保存观察者，并按store类记录处理结果或异常。
 * @param <T> {@link #transform(Object)} 返回的类型
 */
public abstract class Store<T> implements ActionTransformer, Cloneable {

    private static final String TAG = "flux";

    /**
     * Its clone override calls cloneStore, which gives a shallow copy.
     */
    public static final Store CREATE_ACTION = new Store() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.cloneStore();
        }

        @Override
        public String toString() {
            return "CREATE_ACTION";
        }
    };

    public static final Store DESTROY_ACTION = new Store() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.cloneStore();
        }

        @Override
        public String toString() {
            return "DESTROY_ACTION";
        }
    };

    public static final Store CLEAN_ACTION = new Store() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.cloneStore();
        }

        @Override
        public String toString() {
            return "CLEAN_ACTION";
        }
    };

    public static final Store PREPARED_ACTION = new Store() {
        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.cloneStore();
        }

        @Override
        public String toString() {
            return "PREPARED_ACTION";
        }
    };

    private final List<ObserverRef> observers = new ArrayList<>();
    /**
     * Null on instances that did not come from withFreshResults; putResult and putError do nothing
     * then.
     */
    private Map<Class<? extends FluxStore>, Object> results;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return cloneStore();
    }

    @Override
    public String toString() {
        Class<?> clazz = getClass();
        // Anonymous subclasses, such as the lifecycle constants, have an empty simple name, so
        // their full name is used. Recorded results are appended in the map's own text form.
        String name = clazz.isAnonymousClass() ? clazz.getName() : clazz.getSimpleName();
        return results != null && !results.isEmpty() ? name + results : name;
    }


    /**
     * Duplicates are found by identity; a second add is logged and ignored.
     */
    void addObserver(FluxStore observer) {
        synchronized (observers) {
            pruneObservers();
            for (ObserverRef ref : observers) {
                if (ref.get() == observer) {
                    ZLog.e(TAG, "observer already added" + observer);
                    return;
                }
            }
            observers.add(new ObserverRef(observer));
        }
    }

    int observerCount() {
        synchronized (observers) {
            pruneObservers();
            return observers.size();
        }
    }

    /**
     * Returns a new list of live references, newest first, because the walk runs from the end. It
     * is null when none are alive, and dead references are removed along the way.
     */
    List<ObserverRef> liveObservers() {
        synchronized (observers) {
            List<ObserverRef> result = null;
            for (int i = observers.size() - 1; i >= 0; --i) {
                ObserverRef ref = observers.get(i);
                if (ref.get() == null) {
                    observers.remove(i);
                } else {
                    if (result == null) {
                        result = new ArrayList<>();
                    }
                    result.add(ref);
                }
            }
            return result;
        }
    }

    void removeObserver(FluxStore observer) {
        synchronized (observers) {
            pruneObservers();
            for (int i = observers.size() - 1; i >= 0; --i) {
                ObserverRef ref = observers.get(i);
                if (ref.get() == observer) {
                    // Marks the reference, so code still holding it from an earlier liveObservers
                    // snapshot can see it was removed.
                    ref.cleared = true;
                    observers.remove(i);
                    break;
                }
            }
        }
    }

    private boolean hasObserver(FluxStore observer) {
        synchronized (observers) {
            for (ObserverRef ref : observers) {
                if (ref.get() == observer) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Callers must hold the observers lock.
     */
    private void pruneObservers() {
        for (int i = observers.size() - 1; i >= 0; --i) {
            ObserverRef ref = observers.get(i);
            if (ref.get() == null) {
                observers.remove(i);
            }
        }
    }

    /**
     * The clone is shallow, so it shares the final observers list with the original but gets its
     * own results map.
     */
    Store withFreshResults() {
        try {
            Store t = cloneStore();
            t.results = new HashMap<>();
            return t;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Store implements Cloneable, so the exception is not expected here; it is turned into an
     * AssertionError.
     */
    protected Store cloneStore() throws CloneNotSupportedException {
        try {
            Store clone = (Store) super.clone();
            return clone;
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    public void putResult(FluxStore store, Object result) {
        if (results != null) {
            results.put(store.getClass(), result);
        }
    }

    public void putError(FluxStore store, Throwable error) {
        if (results != null) {
            // Errors are stored wrapped in FluxException, so a reader can tell them from ordinary
            // results by type.
            results.put(store.getClass(), new FluxException(error));
        }
    }

    public Map<Class<? extends FluxStore>, Object> getResults() {
        return results;
    }

    @Override
    public T transform(Object action) {
        // Unchecked cast of the payload; subclasses override it to convert the value.
        return (T) action;
    }

    static class ObserverRef {
        volatile boolean cleared;
        final WeakReference<FluxStore> ref;

        ObserverRef(FluxStore store) {
            this.ref = new WeakReference<>(store);
        }
        
        public FluxStore get() {
            return ref.get();
        }
    }
}
