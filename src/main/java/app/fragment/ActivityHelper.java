/*
 * Static helpers that inspect and act on this app's tasks, services and activities through
 * ActivityManager and reflection. The two top-activity lookups read the first entry of
 * getRunningTasks(1). They differ only in what they return when nothing is found: an empty class
 * name or null. stopOtherServices and finishAllActivities report their outcome as an int, with a
 * negative value for a caught failure. The methods share no state beyond the log tag.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velnetec.platform.log.ZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class ActivityHelper {
    private static final String TAG = "EmmActivityManager";

    /**
     * 获取当前最前台的activity类名,获取失败时返回空字符串
     */
    public static String getTopActivityName(Context context) {
        // name stays null unless the top task has a topActivity, so a failure or an empty list
        // falls through to the final "" fallback.
        String name = null;
        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                    .getRunningTasks(1);
            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos
                        .get(0);
                if (taskInfo != null && taskInfo.topActivity != null)
                    name = taskInfo.topActivity.getClassName();
            }
        } catch (Throwable e) {
            // Throwable is caught, so a SecurityException or a null service also ends in "".
            e.printStackTrace();
        }
        return name == null ? "" : name;
    }


    /**
     * Same lookup as getTopActivityName, but it returns package and class together, and null
     * instead of an empty string when nothing is found or an exception is thrown.
     */
    public static ComponentName getTopComponent(Context context) {

        try {
            ActivityManager am = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
                    .getRunningTasks(1);

            if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
                ActivityManager.RunningTaskInfo taskInfo = runningTaskInfos.get(0);
                if (taskInfo != null && taskInfo.topActivity != null)
                    return new ComponentName(taskInfo.topActivity.getPackageName(), taskInfo.topActivity.getClassName());
            }

            return null;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 停止本程序的其它service,用于保证service的单实性
     */
    public static int stopOtherServices(Context context, Class<?> cls) {
        try {
            String packageName = context.getPackageName();
            // The length comparison is a cheap prefilter; equals still decides the match.
            int length = packageName.length();
            int c = 0;
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the system reports.
            List<ActivityManager.RunningServiceInfo> servs = am.getRunningServices(Integer.MAX_VALUE);
            if (servs != null && servs.size() > 0) {
                // One Intent is reused, and setComponent replaces its target on each iteration.
                Intent intent = new Intent();
                for (ActivityManager.RunningServiceInfo info : servs) {
                    ComponentName componentName = info.service;
                    if (componentName != null && length == componentName.getPackageName().length() &&
                            packageName.equals(componentName.getPackageName())) {
                        // Services of this package whose class is not cls are stopped and counted.
                        // For example, cls plus two other running services returns 2.
                        if (!cls.getName().equals(componentName.getClassName())) {
                            ++c;
                            intent.setComponent(componentName);
                            context.stopService(intent);
                        }
                    }
                }
            }
            // 0 means no other service was running or the list was empty. -1 signals a caught
            // exception.
            return c;
        } catch (Throwable throwable) {
            ZLog.d(TAG, throwable.toString());
            return -1;
        }
    }

    /**
     * 通过反射获取当前运行时的所有Activity，并finish
     */
    public static int finishAllActivities() {
        // The low 12 bits count records processed without error. The bits from 12 upward hold the
        // map size, which is OR-ed in after the loop.
        int result = 0;
        try {
            // Reaches the hidden ActivityThread of the current process to read its mActivities map
            // of ActivityClientRecord entries.
            @SuppressLint("PrivateApi") Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so the target passed to invoke is ignored.
            Object ins = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(activityThreadClass);
            Field ma = ins.getClass().getDeclaredField("mActivities");
            ma.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) ma.get(ins);
            if (activities != null && activities.size() > 0) {
                Class<?> ActivityRecordClass = Class.forName("android.app.ActivityThread$ActivityClientRecord");
                Field activity = ActivityRecordClass.getDeclaredField("activity");
                activity.setAccessible(true);
                // Below Lollipop plain finish is used. From Lollipop on, finishAndRemoveTask is
                // used, which also removes the task.
                String finishAction = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "finish" : "finishAndRemoveTask";
                Method finishActivity = Activity.class.getDeclaredMethod(finishAction);
                for (Map.Entry<?, ?> entry : activities.entrySet()) {
                    // The per-entry try lets one failing record be logged without stopping the
                    // rest.
                    try {
                        Activity other = (Activity) activity.get(entry.getValue());
                        if (!other.isFinishing())
                            finishActivity.invoke(other);
                        // This is counted even when the activity was already finishing, so it
                        // counts records read, not finish calls.
                        ++result;
                    } catch (Throwable throwable) {
                        ZLog.d(TAG, throwable.toString());
                    }
                }
                // Example: 3 records that all succeed give 3 | (3 << 12) = 12291.
                result |= activities.size() << 12;
                // Clearing the map drops the thread's references to these records right after
                // asking them to finish.
                activities.clear();
            }
        } catch (Throwable throwable) {
            ZLog.d(TAG, throwable.toString());
            // -9 marks a failure in the reflection setup before the loop. A null or empty map
            // returns 0 instead.
            return -9;
        }

        return result;
    }
}
