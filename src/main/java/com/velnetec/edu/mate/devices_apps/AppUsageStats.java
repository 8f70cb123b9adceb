package com.velnetec.edu.mate.devices_apps;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppUsageStats {

    /**
     * The foreground stretches between begin and end (ms), oldest first, of one package or of all
     * when pkg is null. An activity switch inside the same app does not split a stretch.
     */
    public static List<AppUsageBean> load(String pkg, long begin, long end) {
        List<AppUsageBean> list = new ArrayList<>();
        UsageStatsManager usm = DeviceAppsManager.get();
        if (usm == null) {
            return list;
        }
        UsageEvents events = usm.queryEvents(begin, end);
        UsageEvents.Event event = new UsageEvents.Event();
        String current = null;
        long start = 0;
        long pausedAt = -1;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            String eventPkg = event.getPackageName();
            long time = event.getTimeStamp();
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                if (TextUtils.equals(current, eventPkg)) {
                    pausedAt = -1;
                    continue;
                }
                if (current != null) {
                    add(list, pkg, current, start, pausedAt >= 0 ? pausedAt : time);
                }
                current = eventPkg;
                start = time;
                pausedAt = -1;
            } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND
                    && TextUtils.equals(current, eventPkg)) {
                pausedAt = time;
            }
        }
        if (current != null) {
            add(list, pkg, current, start, pausedAt >= 0 ? pausedAt : Math.min(end, System.currentTimeMillis()));
        }
        return list;
    }

    /**
     * Today's foreground time of one package, in ms.
     */
    public static long todayUseTime(String pkg, long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long total = 0;
        for (AppUsageBean bean : load(pkg, day.getTimeInMillis(), now)) {
            total += bean.to - bean.from;
        }
        return TimeUnit.SECONDS.toMillis(total);
    }

    private static void add(List<AppUsageBean> list, String filter, String pkg, long from, long to) {
        if (filter == null || filter.equals(pkg)) {
            list.add(new AppUsageBean(pkg, TimeUnit.MILLISECONDS.toSeconds(from),
                    TimeUnit.MILLISECONDS.toSeconds(to)));
        }
    }
}
