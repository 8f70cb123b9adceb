/*
 * Runs Flux work on one Handler thread: callers post an action for a Store's observers, a plain
 * store call, a store call that replies to a remote callback, or a store call whose result they
 * wait for. Each request becomes a pooled DispatchTask in a locked queue. drainQueue moves the
 * whole queue into one batch and posts it to the handler, and after runTasks it drains again until
 * the queue is empty. The timeout argument picks the mode: negative means fire-and-forget, zero
 * waits with no limit, and a positive value waits that many milliseconds on the task's monitor.
 * Callers already on the handler's looper run the work inline.
 */
package com.gardatia.emm.framework.flux;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import android.support.v4.util.Pools;
import app.fragment.ObjectUtils;

class ActionDispatcher {
    /**
     * Keeps up to 20 idle tasks for reuse; in the shown code tasks return to it only through
     * DispatchTask.reset, which runTasks calls for fire-and-forget tasks.
     */
    private final Pools.SynchronizedPool<DispatchTask> taskPool;
    private final Handler handler;
    private final ArrayDeque<DispatchTask> taskQueue;
    /**
     * True from the moment a batch is posted until a drain finds the queue empty; it is read and
     * written only under this object's lock, so at most one drain runnable is pending at a time.
     */
    private boolean dispatching;
    private final Flux manager;

    ActionDispatcher(Flux manager, Handler handler) {
        this.taskPool = new Pools.SynchronizedPool<DispatchTask>(20);
        this.taskQueue = new ArrayDeque<>();
        this.handler = handler;
        this.manager = manager;
    }

    /**
     * Returns the action once its observers have run, or null for a negative timeout or when the
     * wait ran out.
     */
    Store postAction(Store action, Object params, long timeout) {
        // Only waited-for posts swap in the result of withFreshResults; fire-and-forget posts
        // deliver the action as given.
        if (timeout >= 0) {
            action = action.withFreshResults();
        }

        //try local handle
        if (timeout >= 0 && Looper.myLooper() == this.handler.getLooper()) {
            this.notifyStores(action, params);
            return action;
        }

        DispatchTask t;
        synchronized (this) {
            t = taskPool.acquire();
            if (t == null) {
                t = new DispatchTask();
            }
            t.setAction(action, params, timeout);
            this.taskQueue.offer(t);
            // Only the first post after an idle period starts a drain; later posts just join the
            // queue and are picked up by the drain that follows the running batch.
            if (!dispatching) {
                this.drainQueue();
            }
        }

        // The wait happens outside the dispatcher lock, so the handler thread can still take that
        // lock in drainQueue.
        if (timeout >= 0) {
            boolean ret = this.awaitTask(t, timeout);
            if(!ret){
                ZLog.e("flux","wait timeout:" + t);
            }
            return ret ? action : null;
        } else {
            return null;
        }
    }

    /**
     * Returns false only when a wait was requested (timeout >= 0) and the task did not finish in
     * time; fire-and-forget posts always return true.
     */
    boolean postStore(FluxStore store, Object params, long timeout) {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }

        //try local handle
        if (timeout >= 0 && handler.getLooper() == Looper.myLooper()) {
            this.invokeStore(store, params);
            return true;
        }

        DispatchTask t;
        synchronized (this) {
            t = taskPool.acquire();
            if (t == null) {
                t = new DispatchTask();
            }
            t.setStore(store, params, timeout);
            this.taskQueue.offer(t);
            if (!dispatching) {
                this.drainQueue();
            }
        }

        return timeout >= 0 && !this.awaitTask(t, timeout)?false:true;
    }

    /**
     * Never waits: the store answers through the callback, wrapped together with the cancellation
     * signal, and the task is queued even when called from the handler thread.
     */
    void postStoreWithCallback(FluxStore store, RemoteCallbackInterface callback, Cancellation signal, Object params) {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }

        synchronized (this) {
            DispatchTask t = taskPool.acquire();
            if (t == null) {
                t = new DispatchTask();
            }
            t.setCallback(store, params, callback, signal);
            this.taskQueue.offer(t);
            if (!dispatching) {
                this.drainQueue();
            }
        }
    }

    /**
     * Returns the value the store hands to its ResultCallback, and throws TimeoutException when a
     * positive timeout runs out before the task is done.
     */
    Object postStoreForResult(FluxStore store, Object params, long timeout) throws TimeoutException {
        if (store == null) {
            throw new IllegalArgumentException("store is null");
        }

        //try local firstly
        if (timeout >= 0 && handler.getLooper() == Looper.myLooper()) {
            Log.w("flux", "may be you shouldn't use handleEvent, invoke directly");
            return this.invokeStoreForResult(store, params);
        }

        DispatchTask t;
        synchronized (this) {
            t = taskPool.acquire();
            if (t == null) {
                t = new DispatchTask();
            }
            t.setStoreForResult(store, params, timeout);

            //lifecycle stores are handled first
            if (store instanceof LifeCycle) {
                this.taskQueue.offerFirst(t);
            } else {
                this.taskQueue.offer(t);
            }

            if (!dispatching) {
                this.drainQueue();
            }
        }

        if (!this.awaitTask(t, timeout)) {
            //FIXME 超时了怎么回收task
            throw new TimeoutException();
        } else {
            return t.result;
        }
    }

    /**
     * Returns whether the task finished. Example: timeout 500 sets a deadline 500 ms of uptime
     * ahead; if a wake-up comes after 200 ms with the task not done, the next wait is 300 ms, and
     * the loop also absorbs spurious wake-ups. Timeout 0 waits until done with no limit, and a
     * negative timeout returns true at once.
     */
    private boolean awaitTask(DispatchTask t, long timeout) {
        synchronized (t) {
            if (timeout > 0) {
                long deadline = SystemClock.uptimeMillis() + timeout;
                long delay;
                while (!t.done) {
                    delay = deadline - SystemClock.uptimeMillis();
                    if (delay <= 0) {
                        return false;
                    }
                    try {
                        t.wait(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (timeout == 0) {
                while (!t.done) {
                    try {
                        t.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else {
                return true;
            }
        }
    }

    /**
     * Called with the lock already held from the post methods and without it from the posted
     * runnable; Java locks are reentrant, so both work. Copying and clearing the queue under the
     * lock means tasks added while a batch runs go into the next batch.
     */
    private void drainQueue() {
        DispatchTask[] tasks;
        synchronized (this) {
            dispatching = !this.taskQueue.isEmpty();
            if (!dispatching) {
                return;
            }
            tasks = this.taskQueue.toArray(new DispatchTask[this.taskQueue.size()]);
            this.taskQueue.clear();
        }

        Runnable r = new Runnable() {
            @Override
            public void run() {
                runTasks(tasks);
                // Draining again after the batch either posts the tasks queued meanwhile or clears
                // dispatching, so the next post starts a fresh drain.
                drainQueue();
            }
        };
        handler.post(r);
    }

    /**
     * A task's kind is taken from the first match in this order: forResult, then action, then
     * callback, otherwise a plain store call.
     */
    private void runTasks(DispatchTask[] tasks) {
        for (DispatchTask task : tasks) {
            try {
                if (task.forResult) {
                    task.result = invokeStoreForResult(task.store, task.params);
                } else if (task.action != null) {
                    this.notifyStores(task.action, task.params);
                } else if (task.callback != null) {
                    invokeStoreWithCallback(task.store, task.callback, task.signal, task.params);
                } else {
                    this.invokeStore(task.store, task.params);
                }
            } finally {
                // Waited-for tasks are marked done and their waiter woken under the task monitor
                // that awaitTask also holds; they are not reset here because the waiter still
                // reads the result.
                if (task.timeout >= 0) {
                    synchronized (task) {
                        task.done = true;
                        task.notify();
                    }
                } else {
                    task.reset();
                }
            }
        }
    }

    /**
     * Passes a null reply and mode 0; any throwable from the store is printed and swallowed, and a
     * call longer than Flux.TIMEOUT_MS is logged.
     */
    private void invokeStore(FluxStore store, Object params) {
        final long start = SystemClock.elapsedRealtime();
        try {
            store.handleCallback2(null, params, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final long delta = SystemClock.elapsedRealtime() - start;
        if (delta > Flux.TIMEOUT_MS) {
            ZLog.d("flux", "postStore anr:" + delta);
        }
    }

    private void invokeStoreWithCallback(FluxStore store, RemoteCallbackInterface callback, Cancellation signal, Object params) {
        final long start = SystemClock.elapsedRealtime();
        try {
            ReplyWrapper wrapper = new ReplyWrapper(callback, signal);
            store.handleCallback2(wrapper, params, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final long delta = SystemClock.elapsedRealtime() - start;
        if (delta > Flux.TIMEOUT_MS) {
            ZLog.d("flux", "handleCallback anr:" + delta);
        }
    }

    /**
     * Uses mode 1 with a ResultCallback to capture the answer; if the store throws, the returned
     * result stays null.
     */
    private Object invokeStoreForResult(FluxStore store, Object params) {
        Object result = null;
        final long start = SystemClock.elapsedRealtime();
        try {
            ResultCallback callback = new ResultCallback();
            ReplyWrapper wrapper = new ReplyWrapper(callback, null);
            store.handleCallback2(wrapper, params, 1);
            result = callback.result;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        final long delta = SystemClock.elapsedRealtime() - start;
        if (delta > Flux.TIMEOUT_MS) {
            ZLog.d("flux", "postStoreForResult anr:" + delta);
        }
        return result;
    }

    /**
     * Delivers the action to its live observers.
     *
     * @param action
     * @param params
     */
    private void notifyStores(Store<?> action, Object params) {
        List<Store.ObserverRef> observers = action.liveObservers();
        if (observers == null || observers.isEmpty()) {
            return;
        }

        //retrieve observers
        List<FluxStore> targets = new ArrayList<>(observers.size());
        // Only observers whose reference still yields a store and that are not marked cleared are
        // collected; the list is handed to ActionSorter.dispatch before any update call.
        for (Store.ObserverRef ref : observers) {
            FluxStore obs = ref.get();
            if (obs != null && !ref.cleared) {
                targets.add(obs);
            }
        }
        ActionSorter.dispatch(this.manager, targets, action);

        for (FluxStore store : targets) {
            final long start = SystemClock.elapsedRealtime();

            ZLog.c("flux", "postAction:" + action + "\t" + store.getClass().getSimpleName() + "\t" + ObjectUtils.truncatedString(params));
            try {
                store.update(action, params);
            } catch (Throwable e) {
                action.putError(store, e);
                e.printStackTrace();
            }
            final long delta = SystemClock.elapsedRealtime() - start;
            if (delta > Flux.TIMEOUT_MS) {
                ZLog.d("flux", "postAction anr:" + delta);
            }
        }

    }

    /**
     * Holds one queued request; one setter fills it per use, and done is read and written under
     * the task's own monitor.
     */
    private class DispatchTask {

        long timeout;
        boolean done;
        Object result;
        Object params;
        Store<?> action;
        FluxStore store;
        boolean forResult;
        RemoteCallbackInterface callback;
        Cancellation signal;

        void setAction(Store<?> store, Object params, long timeout) {
            this.action = store;
            this.params = params;
            this.timeout = timeout;
        }

        void setStore(FluxStore store, Object params, long timeout) {
            this.store = store;
            this.params = params;
            this.timeout = timeout;
        }

        void setStoreForResult(FluxStore store, Object params, long timeout) {
            this.store = store;
            this.params = params;
            this.timeout = timeout;
            this.forResult = true;
        }

        void setCallback(FluxStore store, Object params, RemoteCallbackInterface callback, Cancellation signal) {
            this.store = store;
            this.params = params;
            this.callback = callback;
            this.signal = signal;
        }

        /**
         * Restores the empty state, with timeout -1, before returning the task to the pool, so
         * stale fields cannot change the kind runTasks picks next time.
         */
        void reset() {
            this.action = null;
            this.store = null;
            this.params = null;
            this.timeout = -1;
            this.forResult = false;
            this.callback = null;
            this.signal = null;
            this.result = null;
            this.done = false;
            taskPool.release(this);
        }

        @Override
        public String toString() {
            return "{ action:" + action +
                    "\tstore:" + store +
                    "\tparams" + params +
                    "\ttimeout:" + timeout +
                    "\tforResult:" + forResult +
                    "\tcallback:" + (callback != null) +
                    "\tsignal:" + (signal != null) + " }";
        }
    }
}
