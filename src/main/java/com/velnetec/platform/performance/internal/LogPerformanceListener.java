/*
 * Implements MetricReporter by writing each call to the log under the Performance tag with its own
 * label text, putting file paths before the stacktrace on a new line and numeric values after a
 * tab; recordLongRange writes nothing.
 */
package com.velnetec.platform.performance.internal;

import android.util.Log;

import com.velnetec.platform.performance.MetricReporter;

public class LogPerformanceListener implements MetricReporter {

    /**
     * Every method logs at error level, so these lines still appear when lower log levels are
     * filtered out.
     */
    @Override
    public void recordTag(String file, String stacktrace) {
        Log.e("Performance", "onCrash: " + file + "\n" + stacktrace);
    }

    @Override
    public void recordString(String file, String stacktrace) {
        Log.e("Performance", "onThreadBlock: " + file + "\n" + stacktrace);
    }

    @Override
    public void reportFile(String file, String stacktrace) {
        Log.e("Performance", "onThreadAnr: " + file + "\n" + stacktrace);
    }

    @Override
    public void recordLong(String type, long val) {
        Log.e("Performance", "onFdThreshold: " + type + "\t" + val);
    }

    @Override
    public void recordCount(String type, long val) {
        Log.e("Performance", "onThreadThreshold: " + type + "\t" + val);
    }

    @Override
    public void recordTime(String type, long val) {
        Log.e("Performance", "onMemoryThreshold: " + type + "\t" + val);
    }

    @Override
    public void recordDouble(String type, double val) {
        Log.e("Performance", "onCpuThreshold: " + type + "\t" + val);
    }

    @Override
    public void recordLongRange(String type, long min, long max) {

    }


}
