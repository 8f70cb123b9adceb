package com.velnetec.platform.log;

import android.util.Log;

import app.fragment.FileLogger;

/**
 * The app's log: each call goes to Android's log and, while the file log is enabled, to
 * {@link FileLogger}'s per-day file.
 */
public class ZLog {

    /** Error. */
    public static void e(String tag, String msg) {
        FileLogger.error(tag, msg);
    }

    public static void error(String tag, String msg) {
        FileLogger.error(tag, msg);
    }

    /** General information. */
    public static void c(String tag, String msg) {
        FileLogger.info(tag, msg);
    }

    public static void info(String tag, String msg) {
        FileLogger.info(tag, msg);
    }

    /** Debug. */
    public static void d(String tag, String msg) {
        FileLogger.debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        FileLogger.debug(tag, msg);
    }

    /** Verbose. */
    public static void b(String tag, String msg) {
        FileLogger.verbose(tag, msg);
    }

    /** Verbose, to Android's log only. */
    public static void vNoOut(String tag, String msg) {
        Log.v(tag, msg);
    }

    /**
     * Writes out what the file log still holds; with isSync the call returns once it is written.
     */
    public static void appenderFlush(boolean isSync) {
        FileLogger.flush(isSync);
    }
}
