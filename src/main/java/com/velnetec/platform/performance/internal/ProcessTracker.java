/*
 * Samples memory, thread and file-descriptor figures on a background HandlerThread at a fixed
 * interval and stores them through a content provider. start creates the thread and handler, then
 * registers the calling process's pid, which posts MSG_START. handleMessage then runs sampleAll
 * and reposts MSG_SAMPLE every intervalMillis. Per-pid ring buffers in ProcessSamples are exposed
 * through getSession and getTrackedPids, and lock guards trackedPids, sessions and pidArray
 * rebuilds. The first reading past a threshold triggers a heap, descriptor or thread dump that is
 * reported to the listener. After each provider insert, the table is trimmed so it stays bounded.
 */
package com.velnetec.platform.performance.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.velnetec.platform.performance.MetricReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ProcessTracker implements Handler.Callback {
    public static final String ACTION_START_TRACKING = "com.velnetec.platform.action.START_TRACKING";
    public static final String ACTION_STOP_TRACKING = "com.velnetec.platform.action.STOP_TRACKING";
    public static final String TAG = "Performance";
    /**
     * Message codes handled by handleMessage; MSG_SAMPLE is the only one that reposts itself.
     */
    private static final int MSG_START = 1;
    private static final int MSG_STOP = 2;
    private static final int MSG_SAMPLE = 3;

    /**
     * Guards trackedPids, sessions and pidArray between the thread that calls start and the
     * sampling thread.
     */
    private final Object lock = new Object();
    private final Context context;
    private final MetricReporter listener;
    private final TimestampedLogFile fileStore;

    /**
     * Sample buffers keyed by the pid widened to long. An entry removed here marks its pid for
     * removal from trackedPids at the end of sampleAll.
     */
    private final LongSparseMap<ProcessSamples> sessions = new LongSparseMap<>();
    private final ArrayList<Long> trackedPids = new ArrayList<>();
    /**
     * Replaced by a new array on every change, never written in place, so an array already
     * returned by getTrackedPids keeps its contents.
     */
    private int[] pidArray = new int[0];

    /**
     * Assigned only in start, and trackPid, handleMessage and stop all use it, so start must run
     * first.
     */
    private Handler handler;
    private long intervalMillis;
    private double sampleRate;
    /**
     * The three thresholds fire once: after a reading exceeds one, it is set to Long.MAX_VALUE, so
     * each kind of dump happens at most once per tracker.
     */
    private long memoryThreshold;
    private long threadThreshold;
    private long fdThreshold;

    /**
     * When dir is null, dumps go to a process_track folder under the app's external files
     * directory. memoryThreshold is compared with PSS in KB; the other two are compared with plain
     * thread and descriptor counts.
     */
    public ProcessTracker(final Context context, File dir, long memoryThreshold, long threadThreshold, long fdThreshold, double sampleRate, long intervalMillis, MetricReporter listener) {
        this.context = context;
        if (dir == null) {
            dir = new File(context.getExternalFilesDir(null), "process_track");
        }
        this.memoryThreshold = memoryThreshold;
        this.threadThreshold = threadThreshold;
        this.fdThreshold = fdThreshold;
        this.sampleRate = sampleRate;
        this.intervalMillis = intervalMillis;
        this.fileStore = new TimestampedLogFile(dir);
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the HandlerThread created in start, so sampling, dumps and provider writes stay
        // off the caller's thread.
        switch (msg.what) {
            case MSG_START: {
                // Removing first keeps a single sample chain, so repeated MSG_START messages
                // restart sampling instead of stacking parallel loops.
                handler.removeMessages(MSG_SAMPLE);
                handler.sendEmptyMessage(MSG_SAMPLE);
            }
            break;
            case MSG_STOP: {
                handler.removeMessages(MSG_SAMPLE);
            }
            break;
            case MSG_SAMPLE: {
                sampleAll();
                handler.removeMessages(MSG_SAMPLE);
                // Re-posting after the work means the interval runs from the end of one pass to
                // the start of the next.
                handler.sendEmptyMessageDelayed(MSG_SAMPLE, intervalMillis);
            }
            break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The int pid widens to the long key; the result is null for a pid that is no longer tracked.
     */
    public ProcessSamples getSession(int pid) {
        return sessions.get(pid);
    }

    public int[] getTrackedPids() {
        // Returns the current snapshot reference itself, so a caller writing into it changes what
        // others see until the next refresh.
        return pidArray;
    }

    private void trackPid(int pid) {
        synchronized (lock) {
            long key = pid;
            // Duplicate pids are ignored, so a second call posts no further MSG_START.
            if (trackedPids.contains(key)) {
                return;
            }
            trackedPids.add(key);
            refreshPidArray();
            sessions.put(key, new ProcessSamples(pid));
        }
        // Posted outside the lock. On the handler thread, MSG_START cancels any pending sample and
        // samples at once.
        handler.sendEmptyMessage(MSG_START);
    }

    /**
     * Called only with lock held.
     */
    private void refreshPidArray() {
        int length = trackedPids.size();
        pidArray = new int[length];
        for (int index = 0; index < length; index++) {
            int pid = trackedPids.get(index).intValue();
            pidArray[index] = pid;
        }
    }

    private void sampleAll() {
        synchronized (lock) {
            // Every value read below comes from the current process (Runtime, Debug.getPss,
            // Process.myPid), whatever pid the session holds.
            for (int index = 0; index < trackedPids.size() && index <= trackedPids.size(); index++) {
                long key = trackedPids.get(index).intValue();
                ProcessSamples samples = sessions.get(key);
                // The cursor advances before writing, so the first sample lands in slot 1. With
                // 256 slots it wraps from 255 back to 0.
                samples.cursor = (samples.cursor + 1) % samples.pssKb.length;
                // On a wrap only pssKb and maxHeapKb are zeroed; the other arrays keep their old
                // values until each slot is overwritten.
                if (samples.cursor == 0) {
                    Arrays.fill(samples.pssKb, 0L);
                    Arrays.fill(samples.maxHeapKb, 0L);
                }
                Runtime runtime = Runtime.getRuntime();
                samples.maxHeapKb[samples.cursor] = (runtime.maxMemory() / 1024);
                samples.pssKb[samples.cursor] = Debug.getPss();
                samples.threadLimits[samples.cursor] = ThreadStats.getThreadLimit();
                samples.threadCounts[samples.cursor] = ThreadStats.getThreadCount();
                int myPid = Process.myPid();
                samples.sysThreads[samples.cursor] = ProcFdUtils.readMaxOpenFiles(myPid);
                samples.fdCounts[samples.cursor] = ProcFdUtils.countFds(myPid);
                // A PSS of 0 removes the session, but this pass still checks thresholds and writes
                // from the detached object. The loop below then drops the pid from trackedPids.
                if (samples.pssKb[samples.cursor] == 0) {
                    Log.v(TAG, "process probably died");
                    sessions.remove(key);
                }
                // For example, with memoryThreshold 512000 and a PSS of 600000 KB there is one
                // heap dump; the threshold then becomes Long.MAX_VALUE, and no later reading can
                // exceed it.
                if (samples.pssKb[samples.cursor] > memoryThreshold) {
                    dumpHeap(samples.pssKb[samples.cursor]);
                    memoryThreshold = Long.MAX_VALUE;
                }
                if (samples.fdCounts[samples.cursor] > fdThreshold) {
                    dumpFds(samples.fdCounts[samples.cursor]);
                    fdThreshold = Long.MAX_VALUE;
                }
                if (samples.threadCounts[samples.cursor] > threadThreshold) {
                    dumpThreads(samples.threadCounts[samples.cursor]);
                    threadThreshold = Long.MAX_VALUE;
                }
                writeSample(samples);
                // Power rows are written only on API level 24 (Android N) or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    writePowerSample();
                }
            }
            // Walks backwards so that removing an index does not shift entries that are still to
            // be visited.
            for (int index = trackedPids.size() - 1; index >= 0; index--) {
                long key = trackedPids.get(index).intValue();
                if (sessions.get(key) == null) {
                    trackedPids.remove(index);
                    refreshPidArray();
                }
            }
        }
    }

    /**
     * Writes app.hprof into the store directory and reports that path with the PSS that triggered
     * the dump. An IOException is only logged, and then nothing is reported.
     */
    private void dumpHeap(long memory) {
        File dir = fileStore.getDirectory();
        String dumpPath = String.format(Locale.US, "%s/app.hprof", dir.getAbsolutePath());
        try {
            // Returns without dumping when the directory is missing and cannot be created.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return;
            }
            Debug.dumpHprofData(dumpPath);
            listener.recordTime(dumpPath, memory);
        } catch (IOException e) {
            Log.e(TAG, "dumpHprof", e);
        }
    }

    private void dumpFds(int fds) {
        // The content starts with a "Fds:<count>" header, followed by one line per open descriptor
        // path with its file type after a tab.
        StringBuilder builder = new StringBuilder();
        builder.append("Fds:");
        builder.append(fds);
        builder.append("\n");
        int pid = Process.myPid();
        List<String> paths = ProcFdUtils.listFdPaths(pid);
        for (int index = 0; index < paths.size(); index++) {
            String path = paths.get(index);
            builder.append(path);
            builder.append((char) 9);
            builder.append(IoUtils.getFileType(new File(path)));
            builder.append('\n');
        }
        String content = builder.toString();
        File file = fileStore.write(content);
        // The listener is called only when the store returned a file.
        if (file != null) {
            listener.recordLong(file.getAbsolutePath(), fds);
        }
    }

    private void dumpThreads(int threads) {
        // Stays null only when getAllStackTraces returns null, and then nothing is written or
        // reported.
        StringBuilder builder = null;
        Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces();
        if (threadMap != null) {
            long currentThreadId = Thread.currentThread().getId();
            // Leaves out the sampling thread itself and orders the rest by id.
            Thread[] threadArray = sortedThreads(currentThreadId, threadMap);
            builder = new StringBuilder();
            builder.append("Threads:");
            builder.append(threads);
            builder.append("\n");
            // Each line holds Thread.toString, a tab, then id:name.
            for (Thread thread : threadArray) {
                builder.append(thread);
                builder.append('\t');
                builder.append(thread.getId());
                builder.append(":");
                builder.append(thread.getName());
                builder.append('\n');
            }
        }
        if (builder == null) {
            return;
        }
        File file = fileStore.write(builder.toString());
        if (file != null) {
            listener.recordCount(file.getAbsolutePath(), threads);
        }
    }

    private Thread[] sortedThreads(long currentThreadId, Map<Thread, StackTraceElement[]> threadMap) {
        // Removes from the key set of the given map, so the current thread is gone before the
        // array is built.
        Set<Thread> threadSet = threadMap.keySet();
        Iterator<Thread> iterator = threadSet.iterator();
        while (iterator.hasNext()) {
            Thread thread = iterator.next();
            if (thread.getId() == currentThreadId) {
                iterator.remove();
            }
        }
        Thread[] threadArray = threadSet.toArray(new Thread[threadSet.size()]);
        Arrays.sort(threadArray, new Comparator<Thread>() {
            public int compareThreads(Thread lhs, Thread rhs) {
                long lhsId = lhs.getId();
                long rhsId = rhs.getId();
                return compareLongs(lhsId, rhsId);
            }

            @Override
            public int compare(Thread lhs, Thread rhs) {
                return compareThreads(lhs, rhs);
            }
        });
        return threadArray;
    }

    /**
     * Gives the same ordering as Long.compare: -1, 0 or 1.
     */
    private static int compareLongs(long lhs, long rhs) {
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    public void start() {
        // Each call creates a new HandlerThread named TAG and then tracks the calling process.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper(), this);
        trackPid(Process.myPid());
    }

    public void stop() {
        // Quitting the looper ends the HandlerThread and discards pending MSG_SAMPLE messages;
        // trackedPids and sessions keep their entries.
        Looper looper = handler.getLooper();
        looper.quit();
    }

    private void writeSample(ProcessSamples samples) {
        // Reads the slot that sampleAll has just filled, so it must run after the cursor has
        // advanced.
        long pss = samples.pssKb[samples.cursor];
        long threadCount = samples.threadCounts[samples.cursor];
        long fds = samples.fdCounts[samples.cursor];
        ContentValues values = new ContentValues(3);
        long currentTimeMillis = System.currentTimeMillis();
        values.put("ts", currentTimeMillis);
        values.put("memory", pss);
        values.put("thread", threadCount);
        values.put("fd", fds);
        // Rows go to the "resource" path under the ApmProvider authority, with keys ts, memory,
        // thread and fd.
        Uri resourceUri = Uri.parse("content://" + ApmProvider.getAuthority(context));
        resourceUri = Uri.withAppendedPath(resourceUri, "resource");
        Uri insertUri = context.getContentResolver().insert(resourceUri, values);
        if (insertUri != null) {
            trimRows(insertUri);
        }
    }

    private void writePowerSample() {
        // Returns without writing when no snapshot is available.
        SystemHealthSnapshot snapshot = SystemHealthSnapshot.snapshot(context);
        if (snapshot == null) {
            return;
        }
        ContentValues values = new ContentValues(3);
        long currentTimeMillis = System.currentTimeMillis();
        values.put("ts", currentTimeMillis);
        values.put("real", snapshot.jobCount);
        values.put("uptime", snapshot.alarmCount);
        values.put("cpu", snapshot.networkTime);
        values.put("gps", snapshot.getTimerTime());
        values.put("sensor", snapshot.getTimersTotal());
        values.put("wakeup", snapshot.serviceTime);
        values.put("wifi", snapshot.cpuWakeTime);
        values.put("mobile", snapshot.radioTime);
        values.put("p_cpu", snapshot.cpuTime);
        values.put("p_other", snapshot.wifiRxBytes + snapshot.mobileRxBytes + snapshot.wakeLockTime);
        values.put("mobile_data", snapshot.mobileRxBytesA + snapshot.mobileRxBytesB);
        values.put("wifi_data", snapshot.mobileTxBytesA + snapshot.mobileTxBytesB);
        Uri powerUri = Uri.parse("content://" + ApmProvider.getAuthority(context));
        powerUri = Uri.withAppendedPath(powerUri, "power");
        // Before inserting, deletes power rows whose ts is later than now minus snapshot.jobCount
        // minus 3 seconds.
        context.getContentResolver().delete(powerUri, "ts>?", new String[]{String.valueOf(currentTimeMillis - snapshot.jobCount - TimeUnit.SECONDS.toMillis(3))});
        Uri insertUri = context.getContentResolver().insert(powerUri, values);
        if (insertUri != null) {
            trimRows(insertUri);
        }
    }

    // Once the table holds 2000 rows or more, drop the older half; returns the remaining count or -1.
    private int trimRows(Uri uri) {
        Cursor cursor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // Ascending id order makes the row at position count/2 the cut point between older and
            // newer rows.
            cursor = resolver.query(uri, new String[]{"_id"}, null, null, "_id ASC");
            if (cursor == null) {
                return -1;
            }
            int deleted = 0;
            int count = cursor.getCount();
            // For example, with 2500 rows it moves to position 1250 and deletes every id up to
            // that row's id. With consecutive ids that is 1251 rows, so the method returns 1249.
            // Below 2000 rows nothing is deleted and the count is returned as is.
            if (count >= 2000 && cursor.moveToPosition(cursor.getCount() / 2)) {
                long maxId = cursor.getLong(0);
                deleted = resolver.delete(uri, "_id <= ?", new String[]{String.valueOf(maxId)});
            }
            count = cursor.getCount() - deleted;
            return count;
        } catch (Exception e) {
            return -1;
        } finally {
            // A failure while closing is logged, not rethrown, so the computed count is still
            // returned.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Log.e(TAG, "removeItems", e);
                }
            }
        }
    }

    /**
     * Fixed 256-slot ring buffers indexed by cursor; slot i of every array comes from the same
     * sampling pass. sysThreads holds readMaxOpenFiles results, and threadLimits holds the kernel
     * thread maximum.
     */
    public static class ProcessSamples {
        int pid;
        int cursor = 0;
        public long[] pssKb = new long[256];
        long[] maxHeapKb = new long[256];
        int[] threadCounts = new int[256];
        int[] threadLimits = new int[256];
        int[] fdCounts = new int[256];
        int[] sysThreads = new int[256];

        ProcessSamples(int pid) {
            this.pid = pid;
        }
    }
}
