/*
 * Builds a network interceptor whose completion callbacks store one row per transfer through the
 * app's content provider. build passes a SpeedMonitor listener through CallbackReporter and
 * TrafficInterceptor into the TimingInterceptor it returns. Each callback first passes the URL and
 * byte counts to the MetricReporter on the calling thread. It then queues the provider write on a
 * SerialExecutor running on executeQueue. After every successful insert, trimRecords caps the
 * "net" rows by removing the older half once there are 2000 of them.
 */
package com.velnetec.platform.performance.internal;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;

import app.fragment.CallbackReporter;
import app.fragment.ExceptionUploadListener;
import app.fragment.SpeedMonitor;
import app.fragment.TimingInterceptor;
import app.fragment.TrafficInterceptor;
import app.fragment.TransferRecord;
import com.velnetec.platform.performance.MetricReporter;

public class NetworkRecordWriter {
    public static TimingInterceptor build(Context context, MetricReporter reporter, Executor executeQueue) {
        // The queue is backed by a deque bounded at 1000 Runnables.
        final SerialExecutor queue = new SerialExecutor(executeQueue, new LinkedBlockingDeque<Runnable>(1000));
        SpeedMonitor speedMonitor = new SpeedMonitor(context);
        ExceptionUploadListener listener = new ExceptionUploadListener() {
            @Override
            public void onSuccess(final TransferRecord record) {
                reporter.recordLongRange(record.url, record.requestBytes, record.responseBytes);
                queue.execute(new Runnable() {
                    @Override
                    public void run() {
                        // State 0 marks success; the count column receives request plus response
                        // bytes.
                        recordNetEvent(context, record.url, 0, record.requestBytes + record.responseBytes, null);
                    }
                });
            }

            @Override
            public void onFailure(final TransferRecord record, final Exception e) {
                reporter.recordLongRange(record.url, record.requestBytes, record.responseBytes);
                queue.execute(new Runnable() {
                    @Override
                    public void run() {
                        // State -1 marks failure; the same byte total is written.
                        recordNetEvent(context, record.url, -1, record.requestBytes + record.responseBytes, e);
                    }
                });
            }
        };
        speedMonitor.addListener(listener);
        TrafficInterceptor interceptor = new TrafficInterceptor(new CallbackReporter(speedMonitor));
        return new TimingInterceptor.Builder().setHandler(interceptor).build();
    }
    /**
     * Writes one row: type holds state, ts the current wall-clock time, count the byte total
     * passed in as ts, and url the URL.
     */
    private static void recordNetEvent(Context context, String url, int state, long ts, Exception e) {
        ContentValues values = new ContentValues(4);
        values.put("type", state);
        values.put("ts", System.currentTimeMillis());
        values.put("count", ts);
        values.put("url", url);
        Uri uri = Uri.parse("content://" + ApmProvider.getAuthority(context));
        uri = Uri.withAppendedPath(uri, "net");
        // A null insert result means no row was added, so trimming is skipped.
        if (context.getContentResolver().insert(uri, values) != null) {
            trimRecords(context, uri);
        }
    }
    /**
     * Reads all ids in ascending order to find the cut point. Returns the number of rows expected
     * to remain, or -1 when the query gives no cursor or anything throws.
     */
    private static int trimRecords(Context context, Uri uri) {
        Cursor cursor = null;
        final int maxCount = 2000;
        ContentResolver resolver = context.getContentResolver();
        try {
            cursor = resolver.query(uri, new String[]{"_id"}, null, null, "_id ASC");
            if (cursor == null) {
                return -1;
            }
            int count = cursor.getCount();
            int deleted = 0;
            // Once the limit is reached, drop the older half of the records
            if (count >= maxCount && cursor.moveToPosition(cursor.getCount() / 2)) {
                String id = String.valueOf(cursor.getLong(0));
                deleted = resolver.delete(uri, "_id <= ?", new String[]{id});
            }
            return cursor.getCount() - deleted;
        } catch (Exception e) {
            return -1;
        } finally {
            // The cursor is closed on every path, and any failure while closing it is swallowed.
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
