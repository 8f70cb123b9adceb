package com.velnetec.platform.performance.internal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time on the delegate, in submission order. Each task schedules its
 * successor in a finally block, so a throwing task does not stall the queue.
 */
public class SerialExecutor implements Executor {
    private final Executor delegate;
    private final Deque<Runnable> tasks;
    private Runnable running;

    public SerialExecutor(Executor executor) {
        this.delegate = executor;
        this.tasks = new ArrayDeque<>();
    }

    /**
     * The caller's deque is used directly, so outside changes to it alter what runs next.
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
                    scheduleNext();
                }
            }
        });

        // A null running means no chain is active; otherwise the running task's finally block
        // picks this one up.
        if (running == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((running = tasks.poll()) != null) {
            delegate.execute(running);
        }
    }

    /**
     * Only queued wrappers are in the deque, so passing the original command will not match any of
     * them.
     */
    public synchronized boolean removeTask(Runnable task) {
        return tasks.remove(task);
    }

    public synchronized void clearTasks() {
        tasks.clear();
    }
}
