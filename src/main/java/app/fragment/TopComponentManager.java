/*
 * Works out which app is in the foreground, as a package name or as a package plus activity class.
 * From API 21 it reads UsageStatsManager events for the last ACTIVITY_RESUMED event within a time
 * window, and widens the window step by step through timeWindows when nothing is found. If reading
 * events throws, it falls back to aggregated usage stats ranked by last-used time. Below API 21,
 * resolvePackage asks ActivityManager for the running tasks instead. One UsageStatsManager is
 * cached in a static field and fetched lazily through DeviceInfo's context.
 */
package app.fragment;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.velnetec.platform.log.ZLog;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TopComponentManager {

    /**
     * Evaluated once at class load, since UsageStatsManager exists only from API 21;
     * resolvePackage and resolveComponent use it to choose between usage events and running tasks.
     */
    public static boolean supportsUsageStats = (Build.VERSION.SDK_INT >= 21);
    private static final String TAG = "EmmTopCompManager";

    // Query windows tried in order; the last entry (0) means "from the epoch"
    private static long[] timeWindows = new long[]{
            TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.MINUTES),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS),
            TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS),
            TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS),
            0
    };

    /**
     * Stays null until getUsageStatsManager first succeeds, so a failed lookup is retried on the
     * next call.
     */
    private static UsageStatsManager usageStatsManager = null;

    /**
     * Returns the package of the top activity of the most recent task
     * via ActivityManager.getRunningTasks, or null if it cannot be determined.
     */
    public static String getRunningTaskPackage(Context context) {
        String currentPackage = null;
        try {
            // Only the most recent task is requested; any exception, including a missing service,
            // is caught and the method returns null.
            final ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTasks = activityManager
                    .getRunningTasks(1);
            if (runningTasks != null && !runningTasks.isEmpty()) {
                ActivityManager.RunningTaskInfo processInfo = runningTasks.get(0);
                if (processInfo != null && processInfo.topActivity != null) {
                    currentPackage = processInfo.topActivity.getPackageName();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return currentPackage;
    }

    public static String getForegroundPackage() {
        // Goes straight to the event query from the narrowest window with rechecking, without
        // consulting supportsUsageStats.
        return queryEventPackage(true, 0);
    }

    /**
     * Maps a window index to [now - timeWindows[index], now]; for example, index 1 at now =
     * 1,000,000 ms gives start 940,000.
     */
    private static Pair<Long, Long> getTimeRange(int windowId) {
        long endTime = System.currentTimeMillis();
        long startTime = 0;
        // The last entry is 0, so subtracting it would give an empty range; leaving startTime at 0
        // makes the final stage query from the epoch instead.
        if (windowId != timeWindows.length - 1) {
            startTime = endTime - timeWindows[windowId];
        }
        return new Pair<Long, Long>(startTime, endTime);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    // 查询一段时间内启动过的app
    private static String queryLastUsedPackage(boolean recheck, int currentStage) {
        final Pair<Long, Long> timeInterval = getTimeRange(currentStage);
        final long endTime = timeInterval.second;
        final long startTime = timeInterval.first;
        UsageStatsManager usageStatsManager = getUsageStatsManager();
        if (usageStatsManager == null) {
            return null;
        }

        String currentPackage = null;
        List<UsageStats> statsList = null;
        try {
            // Picks the entry with the greatest getLastTimeUsed; on ties the earlier entry is
            // kept, and entries whose last use is 0 are never chosen.
            statsList = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_YEARLY, startTime, endTime);
            if (statsList != null && statsList.size() > 0) {
                long lastUseTime = 0;
                for (UsageStats usageStats : statsList) {
                    if (lastUseTime < usageStats.getLastTimeUsed()) {
                        lastUseTime = usageStats.getLastTimeUsed();
                        currentPackage = usageStats.getPackageName();
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(currentPackage)) {
            return currentPackage;
        }

        // Widening stops when recheck is false or the final window is reached, so one call runs at
        // most six queries.
        if (!recheck || currentStage >= timeWindows.length - 1) {
            return currentPackage;
        }

        return queryLastUsedPackage(true, currentStage + 1);
    }

    private static UsageStatsManager getUsageStatsManager() {
        try {
            if (usageStatsManager == null) {
                // Obtained from DeviceInfo's context; if that throws, the error is logged and null
                // is returned, which makes callers return null.
                usageStatsManager = (UsageStatsManager) DeviceInfo.getContext()
                        .getSystemService(Context.USAGE_STATS_SERVICE);
            }
        } catch (Throwable e) {
            ZLog.c(TAG, e.toString());
        }
        return usageStatsManager;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String queryEventPackage(boolean recheck, int currentStage) {
        UsageStatsManager usageStatsManager = getUsageStatsManager();
        if (usageStatsManager == null) {
            return null;
        }
        String currentPackage = null;
        boolean querySuccess = true;
        final Pair<Long, Long> timeInterval = getTimeRange(currentStage);
        try {
            final UsageEvents usageEvents = usageStatsManager.queryEvents(timeInterval.first,
                    timeInterval.second);
            UsageEvents.Event event = new UsageEvents.Event();
            // A single Event object is refilled on each step, and each ACTIVITY_RESUMED event
            // overwrites the result, so the last one read is returned.
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    currentPackage = event.getPackageName();
                }
            }

        } catch (Throwable e) {
            querySuccess = false;
            e.printStackTrace();
            // If the event query throws, the stats query at the same stage takes over and does its
            // own widening; querySuccess = false keeps this method from widening again.
            currentPackage = queryLastUsedPackage(recheck, currentStage);
        }

        if (!TextUtils.isEmpty(currentPackage)) {
            return currentPackage;
        }

        // Widens only after a query that succeeded but found nothing; for example, an empty
        // 10-second window leads to a one-minute query.
        if (querySuccess && recheck && currentStage < timeWindows.length - 1) {
            return queryEventPackage(true, currentStage + 1);
        }
        return currentPackage;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ComponentName queryEventComponent(boolean recheck, int currentStage) {
        UsageStatsManager usageStatsManager = getUsageStatsManager();
        if (usageStatsManager == null) {
            return null;
        }
        // Starts empty rather than null, so when the stats fallback supplies only a package, the
        // ComponentName carries an empty class name.
        String className = "";
        String currentPackage = "";
        ComponentName componentName = null;
        boolean querySuccess = true;
        final Pair<Long, Long> timeInterval = getTimeRange(currentStage);
        try {
            final UsageEvents usageEvents = usageStatsManager.queryEvents(timeInterval.first,
                    timeInterval.second);
            UsageEvents.Event event = new UsageEvents.Event();
            while (usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                    currentPackage = event.getPackageName();
                    className = event.getClassName();
                }
            }
        } catch (Throwable e) {
            querySuccess = false;
            e.printStackTrace();
            currentPackage = queryLastUsedPackage(recheck, currentStage);
        }
        if (!TextUtils.isEmpty(currentPackage)) {
            componentName = new ComponentName(currentPackage, className);
            return componentName;
        }
        if (querySuccess && recheck && currentStage < timeWindows.length - 1) {
            return queryEventComponent(true, currentStage + 1);
        }
        return componentName;
    }

    private static ComponentName resolveComponent(boolean recheck){
        ComponentName currentComponent = null;
        try {
            // The returned context is not used here; because the call sits inside the try,
            // anything it throws makes the method return null.
            DeviceInfo.getContext();
            if (supportsUsageStats) {
                currentComponent = queryEventComponent(recheck, 0);
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
        return currentComponent;
    }

    private static String resolvePackage(boolean recheck){
        String currentPackage = null;
        try {
            final Context ctx = DeviceInfo.getContext();
            // With usage stats, lookup starts at the narrowest window; otherwise it uses the
            // running-task lookup with the same context.
            currentPackage = supportsUsageStats ? queryEventPackage(recheck, 0)
                    : getRunningTaskPackage(ctx);
        }catch (Throwable e){
            e.printStackTrace();
        }
        return currentPackage;
    }


    /**
     * Always rechecks through wider windows; returns null below API 21, since no running-task
     * fallback exists for components.
     */
    public static ComponentName getForegroundComponent(){
        return resolveComponent(true);
    }

    /**
     * With recheck false, only the ten-second window is examined, although the stats fallback
     * still applies if the event query throws.
     */
    public static String getForegroundPackage(boolean recheck){
        return resolvePackage(recheck);
    }

    public static String getCurrentPackage(){
        return resolvePackage(true);
    }
}
