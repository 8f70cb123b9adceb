package app.fragment;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Runnable，可以和Handler联合使用，实现异步调用及同步等待。
 */
public final class SyncRunnable implements Runnable {

    private final Runnable task;
    private boolean finished;

    public SyncRunnable(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            synchronized (this) {
                // Set in finally, so a throwing task still releases the waiter; the exception
                // continues on the handler thread.
                finished = true;
                notifyAll();
            }
        }
    }

    /**
     * Posts the runnable to the handler and waits for up to {@code timeout} milliseconds for the
     * runnable to finish.
     *
     * @param handler target handler
     * @param timeout maximum time to wait for the runnable to finish(ms)
     * @return true if the runnable completed within the timeout period, false if this method timed
     * out or the handler was shutting down.
     */
    public boolean postAndWait(Handler handler, long timeout) {
        // Fails if the looper is quitting. Never call this on the handler's own thread, because
        // the wait would block the looper that must run the task.
        if (!handler.post(this)) {
            return false;
        }
        synchronized (this) {
            // A timeout of 0 or less waits without limit. Interrupts are swallowed and the wait
            // resumes.
            if (timeout > 0) {
                final long expirationTime = SystemClock.uptimeMillis() + timeout;
                while (!finished) {
                    // Recomputed after every wakeup, so an early or spurious wakeup does not
                    // shorten the total wait.
                    long delay = expirationTime - SystemClock.uptimeMillis();
                    if (delay <= 0) {
                        // The task is not cancelled and may still run later.
                        return false; // timeout
                    }
                    try {
                        wait(delay);
                    } catch (InterruptedException ex) {
                        // no action.
                    }
                }
            } else {
                while (!finished) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // no action.
                    }
                }
            }
        }
        return true;
    }
}
