/*
 * Runs logcat as a child process on one background thread and writes each session to a new
 * timestamped file under dir, starting logcat again whenever it ends. start submits
 * runCollector(true). stop interrupts that thread, waits up to one second, then calls
 * runCollector(false), which only kills the logcat processes recorded in p_<pid> marker files.
 * Those marker files also let a later start kill a logcat left running by an earlier run. Before
 * each new file, trimLogFiles deletes the oldest logs.
 */
package com.velnetec.platform.log;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * logcat日志收集工具
 * <p/>
 * 通过logcat工具将日志保存到指定目录下，最多会检查目录下maxFiles个文件，当超过该文件数量，将自动删除一半的日志文件
 */
public class LogcatCollector {
    private static final String TAG = "LogcatCollector";
    private static final String PID_FILE_PREFIX = "p_";
    private static final String LOG_FILE_PREFIX = "logs_";
    private final File dir;
    private final int maxFiles;
    /**
     * Non-null only between start and stop, so start and stop both use it as the running flag.
     */
    private Future<?> task;
    private ExecutorService executor;
    /**
     * Set by the collector thread and read by callers on other threads; it is null while no logcat
     * is writing.
     */
    private volatile File currentFile;

    /**
     * 创建时只是做了一些初始化，调用{@link LogcatCollector#start}启动日志收集
     *
     * @param dir      保存日志的路径
     * @param maxFiles 该路径下最多可以存保存的日志文件个数
     */
    public LogcatCollector(File dir, int maxFiles) {
        this.dir = dir;
        this.maxFiles = maxFiles;
    }

    /**
     * 启动日志收集线程
     */
    public void start() {
        if (task != null) {
            return;
        }
        executor = Executors.newSingleThreadExecutor();
        task = executor.submit(new Runnable() {
            @Override
            public void run() {
                runCollector(true, dir);
            }
        });
    }

    /**
     * 停止日志收集
     */
    public void stop() {
        if (task == null) {
            return;
        }
        // cancel(true) interrupts the worker, so its sleep or wait throws InterruptedException.
        // The catch returns without destroying the running logcat.
        task.cancel(true);
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
            // Do nothing
        }
        // Runs on the caller's thread to kill the logcat that the interrupted worker left running.
        // It finds that process through its pid marker file.
        runCollector(false, dir);
        task = null;
    }

    private void runCollector(boolean isStart, File dir) {

        File[] pidFiles = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.startsWith(PID_FILE_PREFIX);
            }
        });
        if (pidFiles != null) {
            for (File f : pidFiles) {
                // substring(2) drops the p_ prefix, so p_1234 gives pid 1234.
                int pid = Integer.parseInt(f.getName().substring(2));
                android.os.Process.killProcess(pid);
                f.delete();
            }
        }

        if (!isStart) {
            return;
        }

        try {
            String smp = "yyyyMMddHHmmss";
            SimpleDateFormat sdf = new SimpleDateFormat(smp, Locale.getDefault());
            // Each pass writes one logcat session to one file, until the thread is interrupted.
            while (!Thread.currentThread().isInterrupted()) {
                trimLogFiles(dir);
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                String date = sdf.format(new Date(System.currentTimeMillis()));
                File output = new File(dir, LOG_FILE_PREFIX + date);
                // If logs_<stamp> already exists, the loop tries logs_<stamp>_1, then
                // logs_<stamp>_2, and so on.
                for (int id = 1; output.exists(); id++) {
                    output = new File(dir, LOG_FILE_PREFIX + date + "_" + id);
                }

                Process process = Runtime.getRuntime().exec(
                        "logcat -v threadtime -f " + output.getAbsolutePath());
                long pid = getPid(process);

                // Without a pid no marker file can be written, so the collector stops instead of
                // starting a logcat it could not kill later.
                if (pid < 0) {
                    return;
                }

                File pidFile = new File(output.getParentFile(), PID_FILE_PREFIX + pid);
                //noinspection ResultOfMethodCallIgnored
                pidFile.createNewFile();
                currentFile = output;
                // If logcat exits within a day, the thread waits 60 seconds before starting it
                // again. Otherwise the process is destroyed, so each file covers at most one day.
                if (waitForExit(process, 1, TimeUnit.DAYS)) {
                    Log.w(TAG, "killed:" + process.exitValue());
                    Thread.sleep(60000);
                } else {
                    process.destroy();
                }

                //noinspection ResultOfMethodCallIgnored
                pidFile.delete();
            }
        } catch (InterruptedException ignore) {
            Log.w(TAG, "Canceled");
        } catch (Exception e) {
            // Do nothing
        } finally {
            // Clears currentFile whenever collection ends, whether by interrupt, error or a failed
            // pid lookup.
            currentFile = null;
        }
    }

    /**
     * Reads the runtime Process object's private pid field by reflection. A missing field, a
     * failed access or a non-Integer value gives -1.
     */
    private static long getPid(Process process) {
        Class<? extends Process> processClass = process.getClass();
        try {
            Field pidField = processClass.getDeclaredField("pid");
            pidField.setAccessible(true);
            Object value = pidField.get(process);
            if (value instanceof Integer) {
                return (Integer) value;
            }
        } catch (Throwable ignore) {
            // Do nothing
        }
        return -1;
    }

    private List<File> listLogFiles(File dir) {
        // Matches logs_ plus 14 digits and an optional _n suffix. group(1) is the timestamp used
        // for sorting.
        final Pattern pattern = Pattern.compile(LOG_FILE_PREFIX + "([0-9]{14})(_[0-9]+)?");
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return pattern.matcher(filename).matches();
            }
        });

        // Returns null rather than an empty list, including when dir cannot be listed, so callers
        // must check for null.
        if (files == null || files.length == 0) {
            return null;
        }

        List<File> list = new ArrayList<>(Arrays.asList(files));
        String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis()));

        // 按照与当前时间的差距从远到近排序，最旧的文件排在最前面
        final String now = date;
        // Puts the timestamp farthest from now first. With now 20000000000100, a file stamped
        // 20000000000000 (distance 100) sorts before one stamped 20000000000090 (distance 10).
        // Because of abs, a timestamp in the future also counts as distant.
        Collections.sort(list, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                Matcher matcherL = pattern.matcher(lhs.getName());
                if (!matcherL.matches()) {
                    return 1;
                }
                long dateL = Math.abs(Long.parseLong(now) - Long.parseLong(matcherL.group(1)));
                Matcher matcherR = pattern.matcher(rhs.getName());
                if (!matcherR.matches()) {
                    return -1;
                }

                long dateR = Math.abs(Long.parseLong(now) - Long.parseLong(matcherR.group(1)));
                return dateL == dateR ? 0 : (dateL < dateR ? 1 : -1);
            }
        });

        return list;
    }

    private void trimLogFiles(File dir) {
        List<File> logs = listLogFiles(dir);
        if (logs == null || logs.isEmpty()) {
            return;
        }

        // Trimming starts only once the count reaches maxFiles. With maxFiles 10, nine files are
        // left alone, while ten files lose the five oldest. With maxFiles 7, seven files are cut
        // to 3.
        if (logs.size() < maxFiles) {
            return;
        }

        while (logs.size() > maxFiles / 2) {
            File f = logs.remove(0);
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    /**
     * 返回已经生成的日志文件
     *
     * @return 日志文件列表
     */
    public List<File> getLogFiles() {
        return listLogFiles(dir);
    }

    /**
     * 返回正在写入的日志文件
     *
     * @return 正在写入的日志文件，如果logcat没有启动，返回null
     */
    public File getCurrentFile() {
        return currentFile;
    }

    /**
     * Polls exitValue, which throws IllegalThreadStateException while the process is still
     * running. It returns true once the process has exited, or false when the timeout passes. An
     * interrupt during the sleep propagates to the caller.
     */
    private boolean waitForExit(final Process process, final long timeout, final TimeUnit unit)
            throws InterruptedException {
        final long startTime = System.nanoTime();
        long rem = unit.toNanos(timeout);
        final long span = TimeUnit.HOURS.toMillis(1);
        do {
            try {
                process.exitValue();
                return true;
            } catch (final IllegalThreadStateException ex) {
                if (rem > 0) {
                    // Sleeps for the time left, but never more than one hour per poll. The extra
                    // millisecond keeps a sub-millisecond remainder from becoming a zero sleep.
                    Thread.sleep(Math.min(TimeUnit.NANOSECONDS.toMillis(rem) + 1, span));
                }
            }
            // Recomputes the time left from the real elapsed time, so an oversleep is not counted
            // twice.
            rem = unit.toNanos(timeout) - (System.nanoTime() - startTime);
        } while (rem > 0);
        return false;
    }
}
