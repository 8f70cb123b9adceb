/*
 * Keeps an ongoing status notification showing recent resource, network, power, block, ANR and
 * crash figures. It observes the content URI of ApmProvider's authority and its descendants; each
 * change schedules a task on the wrapped executor that refreshes only the category named by the
 * changed URI's last segment, or all of them for a null URI, and then reposts the notification.
 * Figures live in one PerformanceStats object reused across refreshes, so categories not refreshed
 * keep their previous values. Call register to start observing and run a first full refresh, and
 * unregister to stop.
 */
package com.velnetec.platform.performance.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * @hide
 */
public class PerformanceReporter {

    private static final String TAG = "Performance";
    /**
     * Parses the timestamp part of stored file names in the default time zone; shared by all three
     * file counters.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

    private final Context context;
    private final Uri baseUri;

    private final Executor executor;
    private final File crashDir;
    private final File anrDir;
    private final File blockDir;
    private final int smallIcon;

    private final PerformanceStats stats;

    private Intent contentIntent;

    public PerformanceReporter(Context context, int smallIcon, File blockDir, File anrDir, File crashDir, Executor executor) {
        this.context = context;
        this.baseUri = Uri.parse("content://" + ApmProvider.getAuthority(this.context));
        this.executor = new SerialExecutor(executor);
        this.stats = new PerformanceStats();

        this.smallIcon = smallIcon;
        this.blockDir = blockDir;
        this.anrDir = anrDir;
        this.crashDir = crashDir;
    }

    /**
     * The intent is read on each rebuild, so a change takes effect at the next refresh; while it
     * is null the notification gets no tap action.
     */
    public void setContentIntent(Intent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public void register() {
        Uri baseUri = Uri.parse("content://" + ApmProvider.getAuthority(context));
        // Passing true also delivers changes to child URIs such as the base plus /block, which
        // collectForUri routes by last segment.
        context.getContentResolver().registerContentObserver(baseUri, true, observer);

        refreshAsync(null/*all*/);
    }

    public void unregister() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    private void refreshAsync(final Uri uri) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                collectForUri(uri);
                showNotification();
            }
        });
    }

    private void collectForUri(Uri uri) {
        // A null URI refreshes everything; otherwise only an exact match of the last path segment
        // runs its query, so the base URI plus /net refreshes just the network total. An
        // unrecognised segment refreshes nothing, but the notification is still reposted.
        if (uri == null || "resource".equals(uri.getLastPathSegment())) {
            queryResourceStats();
        }

        if (uri == null || "net".equals(uri.getLastPathSegment())) {
            queryNetStats();
        }

        if (uri == null || "block".equals(uri.getLastPathSegment())) {
            countBlockFiles();
        }

        if (uri == null || "anr".equals(uri.getLastPathSegment())) {
            countAnrFiles();
        }

        if (uri == null || "crash".equals(uri.getLastPathSegment())) {
            countCrashFiles();
        }

        if (uri == null || "power".equals(uri.getLastPathSegment())) {
            queryPowerStats();
        }
    }

    private void queryResourceStats() {

        Cursor cursor = null;
        try {
            // Selects rows with ts in the last three days, start exclusive and now inclusive; the
            // column indexes below follow this projection: 0 memory, 1 thread, 2 fd.
            cursor = context.getContentResolver().query(Uri.withAppendedPath(baseUri, "resource"),
                    new String[]{"memory", "thread", "fd"},
                    "ts>? AND ts<=?", new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)), String.valueOf(System.currentTimeMillis())}, null);
            if (cursor == null) {
                return;
            }

            while (cursor.moveToNext()) {
                // No sort order is requested, so the last values come from whichever row the
                // provider returns last.
                if (cursor.isLast()) {
                    stats.lastMemory = cursor.getLong(0);
                    stats.lastThread = cursor.getInt(1);
                    stats.lastFd = cursor.getInt(2);
                }

                // Maxima are never reset, so they hold the highest value seen by any refresh since
                // construction, not only within the current window.
                stats.maxMemory = Math.max(stats.maxMemory, cursor.getLong(0));
                stats.maxThread = Math.max(stats.maxThread, cursor.getInt(1));
                stats.maxFd = Math.max(stats.maxFd, cursor.getInt(2));
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Counts files whose name has a yyyyMMddHHmmss stamp before the first underscore falling
     * strictly within the last three days. Names without an underscore, or starting with one, are
     * ignored; unparsable stamps are printed and skipped. A null directory leaves the previous
     * count, while an empty or unlistable one sets it to zero.
     */
    private void countBlockFiles() {
        if (blockDir == null) {
            return;
        }

        File[] files = blockDir.listFiles();
        if (files == null || files.length == 0) {
            stats.blockCount = 0;
            return;
        }

        int count = 0;
        for (File file : files) {
            String fileName = file.getName();

            int idx = fileName.indexOf('_');
            if (idx > 0) {
                fileName = fileName.substring(0, idx);

                try {
                    Date date = dateFormat.parse(fileName);

                    long now = System.currentTimeMillis();
                    if (date.getTime() < now && date.getTime() > now - TimeUnit.DAYS.toMillis(3)) {
                        count++;
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }

        stats.blockCount = count;
    }

    /**
     * Same rules as the block counter, applied to the ANR directory and anrCount.
     */
    private void countAnrFiles() {
        if (anrDir == null) {
            return;
        }

        File[] files = anrDir.listFiles();
        if (files == null || files.length == 0) {
            stats.anrCount = 0;
            return;
        }

        int count = 0;
        for (File file : files) {
            String fileName = file.getName();

            int idx = fileName.indexOf('_');
            if (idx > 0) {
                fileName = fileName.substring(0, idx);

                try {
                    Date date = dateFormat.parse(fileName);

                    long now = System.currentTimeMillis();
                    if (date.getTime() < now && date.getTime() > now - TimeUnit.DAYS.toMillis(3)) {
                        count++;
                    }
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }

        stats.anrCount = count;
    }

    /**
     * Here the whole name goes to the parser, which reads the stamp from the start and ignores
     * trailing text, so no underscore is needed.
     */
    private void countCrashFiles() {
        if (crashDir == null) {
            return;
        }

        File[] files = crashDir.listFiles();
        if (files == null || files.length == 0) {
            stats.crashCount = 0;
            return;
        }

        int count = 0;
        for (File file : files) {
            try {
                String fileName = file.getName();

                Date date = dateFormat.parse(fileName);

                long now = System.currentTimeMillis();
                if (date.getTime() < now && date.getTime() > now - TimeUnit.DAYS.toMillis(3)) {
                    count++;
                }
            } catch (ParseException pe) {
                pe.printStackTrace();
            }
        }

        stats.crashCount = count;
    }

    private void queryNetStats() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(baseUri, "net"),
                    new String[]{"count"}, "ts>? AND ts<=?",
                    new String[]{String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(3)), String.valueOf(System.currentTimeMillis())}, null);
            if (cursor == null) {
                return;
            }

            // The total is reset only once a cursor is obtained, so a null cursor keeps the
            // previous figure.
            stats.netCount = 0;
            while (cursor.moveToNext()) {
                stats.netCount += cursor.getLong(0);
            }

        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    private void showNotification() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification builder.
        Notification.Builder builder = new Notification.Builder(context);

        // Open the configured intent when the notification is tapped.
        Intent intent = contentIntent;
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras with those of the current intent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        builder.setOngoing(true);
        builder.setSmallIcon(smallIcon);
        builder.setAutoCancel(false);
        builder.setContentTitle("emm performance monitor");

        // CPU time as a percentage of uptime over the power window, 0 when uptime is zero; cpuTime
        // 250 and uptime 1000 give 25.0.
        float percent = stats.uptime == 0 ? 0 : (1.f * stats.cpuTime * 100 / stats.uptime);

        String title = String.format(Locale.getDefault(), "M:%d/%dT:%d/%dF:%d/%dP:%.1f",
                stats.lastMemory / 1024, stats.maxMemory / 1024,
                stats.lastThread, stats.maxThread, stats.lastFd, stats.maxFd, percent);
        // netCount is integer-divided by 1024, then divided as a double: 3,145,728 becomes 3072
        // and then 3.0, shown as Net:3.0M.
        String text = String.format(Locale.getDefault(), "Anr:%d Block:%d Crash:%d Net:%.1fM",
                stats.anrCount, stats.blockCount, stats.crashCount, stats.netCount / 1024 / 1024.0);

        builder.setContentTitle(title);
        builder.setContentText(text);

        // A fixed id taken from the class name makes each refresh replace the same notification
        // instead of adding another.
        notificationManager.notify(PerformanceReporter.class.getName().hashCode(), builder.getNotification());
    }

    private void queryPowerStats() {
        // Power rows cover only the last day, unlike the three-day window of the other queries.
        long ts3d = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Uri.withAppendedPath(baseUri, "power"),
                    new String[]{"cpu", "uptime"}, "ts>? AND ts<=?",
                    new String[]{String.valueOf(ts3d), String.valueOf(System.currentTimeMillis())}, null);
            if (cursor == null) {
                return;
            }

            // Both sums restart at zero on each successful query, so the percentage reflects only
            // the current window.
            stats.cpuTime = 0;
            stats.uptime = 0;
            while (cursor.moveToNext()) {
                stats.cpuTime += cursor.getLong(0);
                stats.uptime += cursor.getLong(1);
            }

        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * With a null handler, onChange runs on the thread delivering the change and only hands work
     * to the executor; the single-argument form forwards a null URI, which means a full refresh.
     */
    private ContentObserver observer = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refreshAsync(uri);
        }
    };

    /**
     * Figures written by the collect methods and read by showNotification; all start at zero.
     */
    public static class PerformanceStats {
        long lastMemory;
        long maxMemory;
        long lastThread;
        int maxThread;
        long lastFd;
        int maxFd;

        int anrCount;
        int blockCount;
        int crashCount;

        long netCount;

        long cpuTime;
        long uptime;
    }

}
