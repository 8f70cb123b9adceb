/*
 * Detects a main-thread message that runs too long by hooking the main Looper's message logging
 * and sampling the main thread's stack from a background HandlerThread. start() must run first: it
 * creates the handler and installs a Printer. That Printer starts a fresh StackSampler on each
 * dispatch line (prefixed ">>>>>") and cancels it on any other line. A sampler that survives two
 * check intervals writes the stack to a timestamped file, passes it to the reporter and sends a
 * change notification on the provider's anr URI.
 */
package com.velnetec.platform.performance.internal;

import android.content.Context;
import android.net.Uri;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Printer;

import com.velnetec.platform.performance.MetricReporter;
import com.velnetec.platform.performance.PerformanceDefaults;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * ANR监视器
 */
public class AnrMonitor {

    private static final String LOG_TAG = "Performance";

    private final long checkIntervalMs;
    private final FileStore fileStore;
    private final MetricReporter reporter;

    public AnrMonitor(Context context, File anrDir, long timeoutMs, MetricReporter reporter) {
        this.context = context;
        // One third of the timeout. With the 10000 ms default this is 3333 ms, so a report comes
        // about 6666 ms into a single message, after two sampler runs.
        this.checkIntervalMs = (timeoutMs <= 0 ? PerformanceDefaults.DEFAULT_ANR_TIMEOUT_MS : timeoutMs) / 3;
        // A null directory becomes an anr folder under the app's external files directory.
        File destination = anrDir == null ? new File(context.getExternalFilesDir(null), ApmProvider.ANR_PATH) : anrDir;
        this.fileStore = new TimestampedLogFile(destination);
        this.reporter = reporter;
    }

    public void start() {
        HandlerThread hr = new HandlerThread(LOG_TAG);
        hr.start();
        handler = new Handler(hr.getLooper());
        // Replaces any Printer already set on the main Looper; stop() sets it back to null.
        Looper.getMainLooper().setMessageLogging(new Printer() {
            @Override
            public void println(String x) {
                if (!x.startsWith(">>>>>")) {
                    stopSampling();
                } else {
                    startSampling();
                }
            }
        });
    }

    public void stop() {
        if (handler != null) {
            // Quits the sampler thread's looper, which drops pending monitor tasks, and unhooks
            // the main Looper.
            handler.getLooper().quit();
            Looper.getMainLooper().setMessageLogging(null);
            handler = null;
        }
    }

    private void stopSampling() {
        if (stackSampler != null) {
            stackSampler.cancel();
        }
    }

    /**
     * Each dispatched message gets its own sampler; the previous one was cancelled by the
     * preceding finish line, so its cancelled flag does not carry over.
     */
    private void startSampling() {
        stackSampler = new StackSampler();
        stackSampler.start();
    }

    private class StackSampler {

        StackTraceElement[] lastStack;
        long startUptime;
        volatile boolean cancelled;

        public void start() {
            synchronized (this) {
                startUptime = SystemClock.uptimeMillis();
            }

            if (handler != null) {
                handler.postDelayed(monitorTask, checkIntervalMs);
            }
        }

        public void cancel() {
            // The volatile flag covers a task already dequeued on the sampler thread when
            // removeCallbacks runs from the main thread.
            cancelled = true;
            if (handler != null) {
                handler.removeCallbacks(monitorTask);
            }
        }

        /**
         * 输出当前堆栈；若与上次采样的堆栈不同，再追加上次的堆栈
         */
        String formatStackDiff(StackTraceElement[] expected, StackTraceElement[] actual) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter pw = new PrintWriter(stringWriter);

            for (int t = 0; t < actual.length; t++) {
                pw.println("\tat " + actual[t]);
            }

            // Appends the earlier sample only when the element lists differ, so an unchanged stack
            // is printed once.
            if (!Arrays.asList(expected).equals(Arrays.asList(actual))) {
                pw.println();
                pw.println("last stacktrace:");
                for (int i = 0; i < expected.length; i++) {
                    pw.println("\tat " + expected[i]);
                }
            }

            pw.flush();
            return stringWriter.toString();
        }

        final Runnable monitorTask = new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, "MonitorTask");
                if (cancelled) {
                    return;
                }

                // While a debugger is attached, the counter is reset to ten and the next ten runs
                // that reach this check are skipped. A skipped run does not repost, so that
                // message is not sampled again.
                if (Debug.isDebuggerConnected()) {
                    skipCount = PerformanceDefaults.DEBUGGER_SKIP_COUNT;
                } else if (skipCount > 0) {
                    skipCount--;
                } else {
                    StackTraceElement[] currentStack = Looper.getMainLooper().getThread().getStackTrace();

                    // The first sample is only stored and the task reposted. The second one
                    // writes, reports and notifies without reposting, so one message gives at most
                    // one report.
                    if (lastStack != null) {
                        String stackInfo = formatStackDiff(lastStack, currentStack);
                        // The reporter gets the path and text only when the store returns a file;
                        // a null result still leads to the notification.
                        File destination = fileStore.write(stackInfo);
                        if (destination != null) {
                            reporter.reportFile(destination.getAbsolutePath(), stackInfo);
                        }

                        reportAnr();
                    } else {
                        lastStack = currentStack;
                        handler.postDelayed(monitorTask, checkIntervalMs);
                    }
                }
            }
        };
    }

    private void reportAnr() {
        Uri uri = Uri.withAppendedPath(Uri.parse(ApmProvider.CONTENT_SCHEME + ApmProvider.getAuthority(context)), ApmProvider.ANR_PATH);
        context.getContentResolver().notifyChange(uri, null);
    }

    private StackSampler stackSampler;
    private Handler handler;

    /**
     * Shared by all samplers, so a debugger skip can span several messages.
     */
    private int skipCount;

    private Context context;
}
