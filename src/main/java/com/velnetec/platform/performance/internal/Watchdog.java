/*
 * Runs a background thread that detects when a looper's thread stops processing messages. Each
 * round it posts a HandlerChecker to the front of that looper's queue, waits half the timeout in
 * uptime, then takes the worst state across checkers; only a dead state, where the check has not
 * run for a full timeout, leads to a report. A report gathers the stack traces of the blocked
 * threads, appends them to a timestamped file, passes the path to the listener and notifies the
 * block child of ApmProvider's content URI. Rounds are skipped while a debugger is attached and
 * shortly after.
 */
package com.velnetec.platform.performance.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.velnetec.platform.performance.MetricReporter;
import com.velnetec.platform.performance.PerformanceDefaults;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * 主线程卡顿监控
 *
 * @hide
 */
public class Watchdog extends Thread {
    private static final String TAG = "Performance";

    /**
     * Ordered so getWorstLevel can take a plain maximum of checker states.
     */
    private static final int LEVEL_HEALTHY = 0;
    private static final int LEVEL_WARN = 1;
    private static final int LEVEL_DANGER = 2;
    private static final int LEVEL_DEAD = 3;

    private static final boolean ENABLED = true;

    private final HandlerChecker mainChecker;
    private final ArrayList<HandlerChecker> monitors = new ArrayList<>();

    private final TimestampedLogFile blockStore;
    private final MetricReporter listener;
    private final long timeoutMillis;

    private volatile boolean stopped = false;

    private Context context;

    public Watchdog(Context context, Looper looper, long timeoutMs, File directory, MetricReporter listener) {
        super("platform-watchdog");

        this.context = context;
        // A non-positive timeout falls back to the default report period.
        this.timeoutMillis = timeoutMs > 0 ? timeoutMs : PerformanceDefaults.DEFAULT_REPORT_PERIOD_MS;
        if (directory == null) {
            directory = new File(context.getExternalFilesDir(null), "block");
        }

        this.blockStore = new TimestampedLogFile(directory);
        this.mainChecker = new HandlerChecker(new Handler(looper), "platform thread", this.timeoutMillis);
        this.monitors.add(this.mainChecker);

        // Gives the main checker one monitor, since on API 23 and later postCheck posts nothing
        // for a checker with none.
        addMonitor(new NoOpMonitor());

        this.listener = listener;
    }

    private void addMonitor(Monitor monitor) {
        synchronized (this) {
            // Adding is refused after start because the checker's run reads this list on the
            // watched thread outside the lock.
            if (isAlive()) {
                throw new RuntimeException("Monitors can't be added once the PlatformWatchdog is running");
            }

            mainChecker.addMonitor(monitor);
        }
    }

    private ArrayList<HandlerChecker> getBlockedCheckers() {
        ArrayList<HandlerChecker> checkers = new ArrayList<>();

        for (int i = 0; i < monitors.size(); i++) {
            final HandlerChecker hc = monitors.get(i);
            if (hc.isBlocked()) {
                checkers.add(hc);
            }
        }

        return checkers;
    }

    private int getWorstLevel() {
        int level = LEVEL_HEALTHY;

        for (int i = 0; i < monitors.size(); i++) {
            final HandlerChecker hc = monitors.get(i);
            level = Math.max(level, hc.getState());
        }

        return level;
    }

    public void startWatchdog() {
        start();
    }

    /**
     * Setting stopped before interrupting lets the wait's catch tell a shutdown from a stray
     * interrupt.
     */
    public void shutdown() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        long timeout = timeoutMillis;
        int debuggerWasConnected = 0;

        while (!stopped) {
            ArrayList<HandlerChecker> blockedCheckers;

            synchronized (this) {
                // With a 5000 ms timeout, a check posted at one round shows DANGER at the next
                // round and DEAD about 5000 ms after posting.
                long curtime = timeout / 2;

                // post inspect
                for (int i = 0; i < monitors.size(); i++) {
                    final HandlerChecker hc = monitors.get(i);
                    // Only idle checkers repost, so a check still pending keeps its original start
                    // time.
                    hc.postCheck();
                }

                // Count down the debugger grace period regardless of what happens in checkers.
                if (debuggerWasConnected > 0) {
                    // The grace value is set to 2 whenever a debugger is seen and drops by one per
                    // round, so the round that saw it and the following round are both skipped.
                    debuggerWasConnected--;
                }

                // uptimeMillis does not advance while the device sleeps, so sleep time is not counted.
                long start = SystemClock.uptimeMillis();

                while (curtime > 0) {
                    if (Debug.isDebuggerConnected()) {
                        debuggerWasConnected = 2;
                    }

                    try {
                        // wait releases the lock so checkers can mark themselves idle; the
                        // remaining time is recomputed after each wake so early returns and
                        // interrupts do not shorten the round.
                        wait(curtime);
                    } catch (InterruptedException e) {
                        if (!stopped) {
                            Log.e(TAG, "thread interrupt without stop", e);
                        }
                    }

                    if (Debug.isDebuggerConnected()) {
                        debuggerWasConnected = 2;
                    }

                    curtime = timeout / 2 - (SystemClock.uptimeMillis() - start);
                }

                // A debugger was attached recently; skip this round.
                if (debuggerWasConnected > 0) {
                    continue;
                }

                int level = getWorstLevel();

                // continue inside the switch restarts the outer loop, so levels below DEAD never
                // reach the report; DEAD only leaves the switch.
                switch (level) {
                    case LEVEL_HEALTHY:
                        continue;
                    case LEVEL_WARN:
                        continue;
                    case LEVEL_DANGER:
                        Log.w(TAG, "almost die");
                        continue;
                    case LEVEL_DEAD:
                        // fall through
                    default:
                        break;
                }

                blockedCheckers = getBlockedCheckers();
            }

            if (Debug.isDebuggerConnected()) {
                debuggerWasConnected = 2;
            }

            if (debuggerWasConnected > 0) {
                Log.w(TAG, "Debugger connected: FluxWatchdog is not killing the flux thread");
                continue;
            }

            // A thread that stays stuck keeps its checker not idle, so it is reported again every
            // round until the check runs.
            reportBlocked(blockedCheckers);
        }
    }


    /**
     * Joins the stack frames of each blocked checker's thread, one tab-prefixed line per frame,
     * without thread names. If the file write returns null the listener is skipped, but the change
     * is still notified.
     */
    private void reportBlocked(ArrayList<HandlerChecker> blockedCheckers) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        for (int i = 0; i < blockedCheckers.size(); i++) {
            StackTraceElement[] stackTrace = blockedCheckers.get(i).getThread().getStackTrace();
            for (StackTraceElement element : stackTrace) {
                pw.println("\tat " + element);
            }
        }
        pw.flush();

        String stacktrace = sw.toString();

        File file = blockStore.write(stacktrace);
        if (file != null) {
            listener.recordString(file.getAbsolutePath(), stacktrace);
        }

        notifyBlockChanged();
    }

    private void notifyBlockChanged() {
        Uri baseUri = Uri.parse("content://" + ApmProvider.getAuthority(context));
        Uri notifyUri = Uri.withAppendedPath(baseUri, "block");
        context.getContentResolver().notifyChange(notifyUri, null);
    }


    private interface Monitor {
        void check();
    }

    private static final class NoOpMonitor implements Monitor {
        @Override
        public void check() {
            /* do nothing */
        }
    }

    /**
     * 自定义handler任务来触发监控
     */
    public final class HandlerChecker implements Runnable {

        private final Handler handler;
        private final String name;
        private final long timeoutMillis;
        private final ArrayList<Monitor> monitors = new ArrayList<>();

        private boolean idle;
        private long startTime;

        private Monitor currentMonitor;

        HandlerChecker(Handler handler, String name, long timeoutMillis) {
            this.handler = handler;
            this.name = name;
            this.timeoutMillis = timeoutMillis;
            idle = true;
        }

        void addMonitor(Monitor monitor) {
            monitors.add(monitor);
        }

        /**
         * Called under the Watchdog lock from the polling loop; startTime marks when the check was
         * posted and drives both isBlocked and getState.
         */
        void postCheck() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && monitors.size() == 0) {
                // 没有监控器不提交监控任务
                idle = true;
                return;
            }

            if (idle) {
                idle = false;
                currentMonitor = null;
                startTime = SystemClock.uptimeMillis();
                // At the front of the queue the check runs as soon as the current message returns,
                // so elapsed time reflects that message rather than the pending backlog.
                handler.postAtFrontOfQueue(this);
            }
        }

        boolean isBlocked() {
            return !idle && SystemClock.uptimeMillis() > startTime + timeoutMillis;
        }

        int getState() {
            // A looper thread that is no longer alive counts as healthy, so it is never reported.
            if (idle || !getThread().isAlive()) {
                return LEVEL_HEALTHY;
            }

            // With a 5000 ms timeout, 1000 ms elapsed is WARN, 3000 is DANGER and 5000 or more is
            // DEAD.
            final long interval = SystemClock.uptimeMillis() - startTime;
            if (interval < timeoutMillis / 2) {
                return LEVEL_WARN;
            }

            return interval < timeoutMillis ? LEVEL_DANGER : LEVEL_DEAD;
        }


        public Thread getThread() {
            return handler.getLooper().getThread();
        }

        public String getName() {
            return name;
        }

        /**
         * Runs on the watched looper thread; each monitor is set as current under the Watchdog
         * lock before its check, and idle is set under the same lock once all have returned.
         */
        @Override
        public void run() {
            final int size = monitors.size();
            for (int i = 0; i < size; i++) {
                synchronized (Watchdog.this) {
                    currentMonitor = monitors.get(i);
                }

                currentMonitor.check();
            }

            synchronized (Watchdog.this) {
                idle = true;
                currentMonitor = null;
            }
        }
    }

}
