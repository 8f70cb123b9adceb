/*
 * Runs submitted tasks one at a time, in submission order, on a delegate executor. execute wraps
 * each command and queues it. Only when nothing is running does it hand the head of the queue to
 * the delegate, and each wrapper hands over the next task when it finishes. All queue access is
 * synchronized on the instance.
 */
package com.velnetec.platform.performance.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private final Executor delegate;
    private final Deque<Runnable> tasks;
    private Runnable running;

    public SerialExecutor(Executor executor) {
        this.delegate = executor;
        this.tasks = new ArrayDeque<>();
    }

    /**
     * The given deque is used directly, not copied, so the caller shares its contents.
     */
    public SerialExecutor(Executor executor, Deque<Runnable> tasks) {
        this.delegate = executor;
        this.tasks = tasks;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    // Kept in finally so that a command that throws still lets the queue advance.
                    scheduleNext();
                }
            }

            @Override
            public boolean equals(Object other) {
                // A queued task is found by the command that the caller gave.
                return other == this || other == command;
            }

            @Override
            public int hashCode() {
                // The hash matches the command's, so hashed lookups agree with equals.
                return command.hashCode();
            }
        });

        // running is null only when the queue has drained. Otherwise the running wrapper's finally
        // block picks up this task.
        if (running == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // Sets running to null when the queue is empty, which lets the next execute start the
        // chain again.
        if ((running = tasks.poll()) != null) {
            delegate.execute(running);
        }
    }

    /**
     * Only queued wrappers are in the deque; each one equals the command that it runs.
     */
    public synchronized boolean removeTask(Runnable task) {
        // Removes only the first match, and cannot cancel a task already handed to the delegate.
        for (Iterator<Runnable> it = tasks.iterator(); it.hasNext(); ) {
            if (it.next().equals(task)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    public synchronized void clearTasks() {
        // Drops queued tasks only; a running task still completes and then finds the queue empty.
        tasks.clear();
    }
}
