package com.velnetec.platform.performance.internal.crash;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.performance.MetricReporter;
import com.velnetec.platform.performance.internal.ApmProvider;
import com.velnetec.platform.performance.internal.FileStore;
import com.velnetec.platform.performance.internal.TimestampedLogFile;

import java.io.File;

/**
 * Catches uncaught exceptions: writes the stack to a timestamped file in the crash directory,
 * reports it, notifies the "crash" path of the APM provider, then hands on to the previous handler.
 */
public class CrashMonitor implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "Performance";

    private final Context context;
    private final FileStore fileStore;
    private final MetricReporter reporter;
    private Thread.UncaughtExceptionHandler previous;

    public CrashMonitor(Context context, File crashDir, MetricReporter reporter) {
        this.context = context;
        File destination = crashDir == null ? new File(context.getExternalFilesDir(null), ApmProvider.CRASH_PATH) : crashDir;
        this.fileStore = new TimestampedLogFile(destination);
        this.reporter = reporter;
    }

    public void start() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public void stop() {
        if (Thread.getDefaultUncaughtExceptionHandler() == this) {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        try {
            String stack = "Thread: " + thread.getName() + "\n" + Log.getStackTraceString(e);
            File file = fileStore.write(stack);
            if (file != null) {
                reporter.recordTag(file.getAbsolutePath(), stack);
            }
            Uri uri = Uri.withAppendedPath(Uri.parse(ApmProvider.CONTENT_SCHEME + ApmProvider.getAuthority(context)), ApmProvider.CRASH_PATH);
            context.getContentResolver().notifyChange(uri, null);
        } catch (Throwable t) {
            ZLog.e(TAG, "crash record: " + t);
        }
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
