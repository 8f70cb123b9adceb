/*
 * Mirrors every log call to Logcat and, when enabled, appends it to a per-day file from a single
 * background thread. The level methods log synchronously, then enqueue packs tag and message into
 * a Message for a lazily created HandlerThread, whose handler calls writeLog to format the line
 * and append it under a file lock. pendingBytes, handler and handlerThread are changed under the
 * class monitor, and pendingBytes caps how much text may wait in the queue. setEnabled(false)
 * tears the thread down through shutdown, and flush posts a marker behind queued lines so a caller
 * can wait for them to reach the file.
 */
package app.fragment;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLogger {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String SEPARATOR = "\t";
    private static final String TAG = "TinyLogger";
    /**
     * The budget is compared against msg.length(), a count of chars rather than encoded bytes, and
     * it covers only lines still waiting in the queue.
     */
    private static final int MAX_LOG_SIZE = 4 * 1024 * 1024; // 4MB

    /**
     * Checked once without the lock for a cheap early return and again inside it, so a message
     * racing with setEnabled(false) is dropped rather than queued after shutdown.
     */
    private static volatile boolean enabled = false;
    /**
     * Sum of the message lengths queued but not yet taken by the handler; raised in enqueue and
     * lowered in handleMessage, both under the class monitor, and reset to zero in shutdown.
     */
    private static int pendingBytes;

    private static volatile PrintWriter writer;
    private static volatile FileChannel channel;
    /**
     * yyyyMMdd prefix of the file currently open; a different day's prefix makes writeLog open a
     * new file.
     */
    private static volatile String lastDatePrefix;
    private static volatile File logDir;
    /**
     * Created on the first write and reused for each line instead of being allocated per call.
     */
    private static SimpleDateFormat dateFormat;
    private static Date date;
    private static Handler handler;
    private static HandlerThread handlerThread;

    public static void setLogDir(File dir) {
        logDir = dir;
    }

    /**
     * Synchronized on the class, so shutdown runs holding the monitor that its wait() releases.
     * Enabling starts no thread; the first enqueue does.
     */
    public synchronized static void setEnabled(boolean enable) {
        enabled = enable;
        if (!enabled && handler != null){
            shutdown();
        }
    }

    private static void shutdown() {
        // The stop task runs after a write in progress but ahead of queued messages, then quits
        // the looper, which discards messages still queued. The lock is released while waiting
        // for it, so the writer thread can finish that write before the writer and channel are
        // closed, and pendingBytes is reset to match the discarded queue.
        final HandlerThread thread = handlerThread;
        // A one-element array lets the lambda set a flag that the waiting thread reads; both sides
        // touch it under the class monitor.
        final boolean[] stopped = new boolean[1];
        handler.postAtFrontOfQueue(() -> {
            synchronized (FileLogger.class) {
                stopped[0] = true;
                FileLogger.class.notifyAll();
            }
            thread.quit();
        });
        // Cleared before waiting, so if logging is re-enabled a later enqueue builds a fresh
        // thread and handler instead of posting to the quitting one.
        handler = null;
        handlerThread = null;
        // An interrupt during wait or join ends the waiting early and falls through to the closing
        // steps below.
        try {
            while (!stopped[0]) {
                FileLogger.class.wait();
            }
            thread.join();
        } catch (InterruptedException ignore) {
        }
        IoUtils.closeQuietly(writer);
        IoUtils.closeQuietly(channel);
        channel = null;
        writer = null;
        lastDatePrefix = null;
        pendingBytes = 0;
    }

    /**
     * Lines are written with auto-flush, so the file is flushed once the queue ahead of this call
     * is written. With sync the caller waits for that, at most five seconds.
     */
    public static void flush(boolean sync) {
        final java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
        synchronized (FileLogger.class) {
            if (handler == null) {
                return;
            }
            // The countDown runs on the logger thread only after every message already queued has
            // been written, which is the point the latch marks.
            handler.post(written::countDown);
        }
        if (sync) {
            try {
                // The boolean result is ignored, so after five seconds the call returns whether or
                // not the queue has drained.
                written.await(5, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void verbose(String tag, String msg) {
        verbose(tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        debug(tag, msg, null);
    }

    public static void info(String tag, String msg) {
        info(tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        warn(tag, msg, null);
    }

    public static void error(String tag, String msg) {
        error(tag, msg, null);
    }

    /**
     * Each level method logs to Logcat first, whether or not file logging is enabled, then hands
     * the same text to enqueue with its Log priority constant.
     */
    public static void verbose(String tag, String msg, Throwable e) {
        if (e == null) {
            Log.v(tag, msg);
        } else {
            Log.v(tag, msg, e);
        }
        enqueue(Log.VERBOSE, tag, msg, e);
    }

    public static void debug(String tag, String msg, Throwable e) {
        if (e == null) {
            Log.d(tag, msg);
        } else {
            Log.d(tag, msg, e);
        }
        enqueue(Log.DEBUG, tag, msg, e);
    }

    public static void info(String tag, String msg, Throwable e) {
        if (e == null) {
            Log.i(tag, msg);
        } else {
            Log.i(tag, msg, e);
        }
        enqueue(Log.INFO, tag, msg, e);
    }

    public static void warn(String tag, String msg, Throwable e) {
        if (e == null) {
            Log.w(tag, msg);
        } else {
            Log.w(tag, msg, e);
        }
        enqueue(Log.WARN, tag, msg, e);
    }

    public static void error(String tag, String msg, Throwable e) {
        if (e == null) {
            Log.e(tag, msg);
        } else {
            Log.e(tag, msg, e);
        }
        enqueue(Log.ERROR, tag, msg, e);
    }

    private static void enqueue(int level, String tag, String msg, Throwable e) {
        if (!enabled) {
            return;
        }

        // '#' separates tag and message in the queued string, so any '#' in the tag becomes '?';
        // an empty or null tag falls back to TAG.
        tag = TextUtils.isEmpty(tag) ? TAG : tag.replace('#', '?');

        // For example, msg "load failed" with an IOException becomes "load failed : " followed by
        // the printed stack trace; a cause chain containing UnknownHostException contributes an
        // empty trace.
        if (e != null && msg != null) {
            msg = msg + " : " + stackTraceToString(e);
        }
        if (e != null && msg == null) {
            msg = stackTraceToString(e);
        }
        // Covers a null message without an exception, an empty message, and an exception whose
        // trace was suppressed.
        if (TextUtils.isEmpty(msg)) {
            msg = "Empty/NULL log message";
        }

        synchronized (FileLogger.class) {
            if (!enabled)
                return;

            // Summed as a long so the addition cannot overflow before the comparison; with
            // 4,194,000 pending, a 400-char message gives 4,194,400, which exceeds 4,194,304, so
            // it is dropped.
            long newPendingLength = pendingBytes + msg.length();

            // An over-budget line is dropped silently, though it has already gone to Logcat.
            if (newPendingLength > MAX_LOG_SIZE) {
                return;
            }

            pendingBytes = (int) newPendingLength;
            // Creates the HandlerThread on first use; because this runs under the class monitor,
            // only one thread is started.
            Handler handler = getHandler();
            if (handler == null)
                return;
            Message message = Message.obtain(handler);
            message.arg1 = level;
            // The level travels in arg1 and "tag#msg" in obj; handleMessage splits them apart
            // again.
            message.obj = tag + "#" + msg;
            handler.sendMessage(message);
        }
    }

    /**
     * Called by the handler for each queued line: it formats the line, opens the day's file when
     * needed and appends to it.
     */
    public static void writeLog(int level, String tag, String msg) throws IOException {
        if (date == null) {
            date = new Date();
        }
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
        }

        date.setTime(System.currentTimeMillis());
        StringBuilder msgBuilder = new StringBuilder();
        String dateTime = dateFormat.format(date);
        // substring(5) drops the year, so "yyyy-MM-dd HH:mm:ss.SSS" becomes "MM-dd HH:mm:ss.SSS",
        // followed by tab-separated pid, thread id, level letter, "tag:" and the message.
        msgBuilder.append(dateTime.substring(5))
                .append(SEPARATOR)
                .append(android.os.Process.myPid())
                .append(SEPARATOR)
                .append(android.os.Process.myTid());
        // levelToString returns an empty string for priorities it does not map, and then the level
        // column is left out.
        if (!TextUtils.isEmpty(levelToString(level))) {
            msgBuilder.append(SEPARATOR).append(levelToString(level));
        }
        msgBuilder.append(SEPARATOR).append(tag).append(":").append(SEPARATOR).append(msg)
                .append(LINE_SEPARATOR);

        String datePrefix = null;
        // A late check, so a line taken off the queue after disabling is not written.
        if (!enabled)
            return;

        FileLock lock = null;
        // The first ten characters are the date; removing '-' gives a yyyyMMdd prefix, so each day
        // appends to its own yyyyMMdd.log.
        datePrefix = dateTime.substring(0, 10).replace("-", "");
        if (!TextUtils.equals(datePrefix, lastDatePrefix) || writer == null) {
            lastDatePrefix = datePrefix;
            if (logDir == null)
                logDir = new File(Environment.getExternalStorageDirectory(),"zplatform");
            logDir.mkdirs();
            File logFile = new File(logDir, datePrefix + ".log");
            // true opens the file in append mode, so restarting the logger on the same day
            // continues the existing file.
            FileOutputStream fos = new FileOutputStream(logFile, true);
            channel = fos.getChannel();
            // Channel and writer come from the same stream, so the file lock taken below covers
            // the bytes this writer emits.
            writer = new PrintWriter(new OutputStreamWriter(fos), true);
        }
        // An exclusive file lock serialises appends with other processes writing the same file.
        // The line is flushed out before the lock is released.
        lock = channel.lock();
        try {
            writer.print(msgBuilder.toString());
            writer.flush();
        } finally {
            lock.release();
        }
    }

    private static Handler getHandler() {
        if (handler == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper()) {

                @Override
                public void handleMessage(Message message) {
                    // The tag never contains '#', so only the first '#' separates tag and message
                    String[] params = ((String) message.obj).split("#", 2);
                    synchronized (FileLogger.class) {
                        // Subtracts the same length that enqueue added, since params[1] is the
                        // message that followed the tag.
                        pendingBytes = pendingBytes - params[1].length();
                    }
                    try {
                        writeLog(message.arg1, params[0], params[1]);
                    } catch (IOException e) {
                        // A failed write is printed and the line is lost; the handler keeps
                        // processing later messages.
                        e.printStackTrace();
                    }

                }
            };
        }
        return handler;
    }

    private static String stackTraceToString(Throwable e) {
        if (e == null)
            return "";

        // Walks the whole cause chain; an UnknownHostException anywhere in it yields an empty
        // string instead of a trace.
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof UnknownHostException)
                return "";
            cause = cause.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /**
     * Maps android.util.Log priority constants to one-letter codes; any other value gives an empty
     * string.
     */
    private static String levelToString(int level) {
        String result = "";
        switch (level) {
            case Log.ERROR: {
                result = "E";
                break;
            }
            case Log.WARN: {
                result = "W";
                break;
            }
            case Log.INFO: {
                result = "I";
                break;
            }
            case Log.VERBOSE: {
                result = "V";
                break;
            }
            case Log.DEBUG: {
                result = "D";
                break;
            }
            case Log.ASSERT: {
                result = "A";
                break;
            }
        }
        return result;
    }
}
