package com.velnetec.edu.mate.devices_apps;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import java.util.concurrent.TimeUnit;

public class UsageStatsHelper {

    /**
     * The last move-to-foreground event of the past day, or null without usage access or events.
     */
    public static UsageEvents.Event findLatestForegroundEvent() {
        UsageStatsManager usm = DeviceAppsManager.get();
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - TimeUnit.DAYS.toMillis(1), now);
        UsageEvents.Event latest = null;
        while (events.hasNextEvent()) {
            UsageEvents.Event event = new UsageEvents.Event();
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                latest = event;
            }
        }
        return latest;
    }
}
