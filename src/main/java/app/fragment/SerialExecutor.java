/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor. Each task is
 * wrapped so that when it finishes, even by throwing, the next queued task is handed to the
 * delegate. mActive holds the wrapper currently at the delegate and is null when the chain is
 * idle.
 */
package app.fragment;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Executor;

/**
 *
 * 以指定Executor作为delegate，实现串行执行任务的功能。
 *
 */

public class SerialExecutor implements Executor {

    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
    private final Executor mDelegate;
    private Runnable mActive;

    public SerialExecutor(Executor delegate) {
        mDelegate = delegate;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }

            @Override
            public boolean equals(Object other) {
                // A queued task is found by the runnable that the caller gave.
                return other == this || other == task;
            }

            @Override
            public int hashCode() {
                return task.hashCode();
            }
        });
        // The chain is started only when nothing is active. Otherwise the running wrapper's
        // finally picks this task up.
        if (null == mActive) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // Polling null clears mActive, which lets the next execute restart the chain.
        if (null != (mActive = mTasks.poll())) {
            mDelegate.execute(mActive);
        }
    }

    public synchronized boolean removeTask(Runnable task) {
        // Tasks are wrapped when queued; each wrapper equals the runnable that it runs.
        for (Iterator<Runnable> it = mTasks.iterator(); it.hasNext(); ) {
            if (it.next().equals(task)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized void clearTasks() {
        // The active task keeps running. Only tasks not yet handed to the delegate are dropped.
        mTasks.clear();
    }
}
