/*
 * Runs each distinct runnable at most once per mDelayMs window. A submission while one is already
 * waiting is dropped. One made within mDelayMs of the last run is pushed to the end of that
 * window. Work goes to a main-looper Handler or to GlobalScheduler. mPending maps caller runnables
 * to their wrappers so cancel can find them.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * 防抖动Executor：同一runnable在上次执行后delayMs内再次提交时会延后执行，
 * 已在等待中的提交会被忽略。执行线程可以指定为主线程或GlobalScheduler的线程。
 */

public class DebouncingExecutor implements Executor {

    private long mDelayMs;
    private final boolean mUseMainThread;
    private Handler mHandler;
    /**
     * Weak keys let runnables that nothing else references drop out without a cancel.
     */
    private final WeakHashMap<Runnable, Long> mLastRunTimes = new WeakHashMap<>();
    private final Map<Runnable, Runnable> mPending = new HashMap<>();

    public DebouncingExecutor(boolean useMainThread, long delayMs) {
        mUseMainThread = useMainThread;
        if (mUseMainThread) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        setDelayMs(delayMs);
    }

    public void setDelayMs(long delayMs) {
        mDelayMs = delayMs;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        // A runnable that is already waiting is not resubmitted, and the waiting run keeps its
        // planned time.
        if (mPending.keySet().contains(command)) {
            return;
        }

        evictExpired();

        final long delay;
        // Removed rather than read, since the wrapper writes a fresh time when it runs. Example:
        // with mDelayMs 500, a last run at uptime 1000 and now 1200, the delay is 300. At 1600,
        // evictExpired has already dropped the entry, so the delay is 0.
        final Long lastRun = mLastRunTimes.remove(command);
        if (null == lastRun) {
            delay = 0;
        } else {
            delay = mDelayMs + lastRun - SystemClock.uptimeMillis();
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The run time is recorded before command starts and the pending entry is cleared.
                // A resubmission from inside command is therefore delayed by the full window.
                synchronized (DebouncingExecutor.this) {
                    mPending.remove(command);
                    mLastRunTimes.put(command, SystemClock.uptimeMillis());
                }
                command.run();
            }
        };
        if (mUseMainThread) {
            mHandler.postDelayed(runnable, delay);
        } else {
            GlobalScheduler.scheduleDelayed(runnable, delay, TimeUnit.MILLISECONDS);
        }
        mPending.put(command, runnable);
    }

    public synchronized void cancel(Runnable command) {
        // Forgetting the last run time means the next execute of this runnable runs with no delay.
        mLastRunTimes.remove(command);
        Runnable pending = mPending.remove(command);
        if (null != pending) {
            if (mUseMainThread) {
                mHandler.removeCallbacks(pending);
            } else {
                // The wrapper itself is what identifies the scheduled task to TaskExecutor.
                TaskExecutor.getInstance().cancelScheduled(pending);
            }
        }
    }

    public synchronized void cancelAll() {
        mLastRunTimes.clear();
        for (Runnable runnable : mPending.values()) {
            if (mUseMainThread) {
                mHandler.removeCallbacks(runnable);
            } else {
                TaskExecutor.getInstance().cancelScheduled(runnable);
            }
        }
        mPending.clear();
    }

    private void evictExpired() {
        Iterator<Map.Entry<Runnable, Long>> it = mLastRunTimes.entrySet().iterator();

        long curr = SystemClock.uptimeMillis();

        while (it.hasNext()) {
            // Entries inside the window are kept. Older ones no longer affect any delay.
            if (curr - it.next().getValue() > mDelayMs) {
                it.remove();
            }
        }
    }
}
