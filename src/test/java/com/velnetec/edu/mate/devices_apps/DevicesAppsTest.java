package com.velnetec.edu.mate.devices_apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

@RunWith(RobolectricTestRunner.class)
public class DevicesAppsTest {
    private static final int FG = UsageEvents.Event.MOVE_TO_FOREGROUND;
    private static final int BG = UsageEvents.Event.MOVE_TO_BACKGROUND;

    private Application app;
    private ShadowUsageStatsManager usage;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    private void grantUsageAccess(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private void event(String pkg, String cls, long time, int type) {
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(cls)
                .setTimeStamp(time).setEventType(type).build());
    }

    @Test
    public void usageRecordsOfADayNeedUsageAccess() {
        long day = 1_700_000_000_000L;
        event("com.game", "com.game.Main", day + 1_000, FG);
        // An activity switch inside the same app keeps one stretch.
        event("com.game", "com.game.Main", day + 5_000, BG);
        event("com.game", "com.game.Level", day + 5_100, FG);
        event("com.game", "com.game.Level", day + 61_000, BG);
        event("com.read", "com.read.Book", day + 61_200, FG);
        event("com.read", "com.read.Book", day + 121_200, BG);

        grantUsageAccess(AppOpsManager.MODE_IGNORED);
        assertNull(DeviceAppsManager.get());
        assertTrue(AppUsageStats.load(null, day, day + 200_000).isEmpty());

        grantUsageAccess(AppOpsManager.MODE_ALLOWED);
        assertNotNull(DeviceAppsManager.get());
        List<AppUsageBean> all = AppUsageStats.load(null, day, day + 200_000);
        assertEquals(2, all.size());
        JsonObject first = JsonParser.parseString(all.get(0).toString()).getAsJsonObject();
        assertEquals("com.game", first.get("pkg").getAsString());
        assertEquals((day + 1_000) / 1000, first.get("from").getAsLong());
        assertEquals((day + 61_000) / 1000, first.get("to").getAsLong());

        List<AppUsageBean> read = AppUsageStats.load("com.read", day, day + 200_000);
        assertEquals(1, read.size());
        assertEquals(60, read.get(0).to - read.get(0).from);
    }

    @Test
    public void foregroundChangesReachObserversUntilTheyLeave() {
        grantUsageAccess(AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        event("com.game", "com.game.Main", now - 3_000, FG);

        List<TopAppInfo> seen = new ArrayList<>();
        Observer observer = (o, arg) -> seen.add((TopAppInfo) arg);
        TopAppObservable.getInstance().addObserver(observer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        assertEquals("com.game", seen.get(0).pkgName);
        assertEquals("com.game.Main", seen.get(0).className);
        assertTrue(seen.get(0).useTime >= 2_000);

        // The same component again is not news; a new one is.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(TopAppObservable.POLL_INTERVAL_MS));
        assertEquals(1, seen.size());
        event("com.read", "com.read.Book", System.currentTimeMillis() - 1_000, FG);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(TopAppObservable.POLL_INTERVAL_MS));
        assertEquals(2, seen.size());
        assertEquals("com.read", seen.get(1).pkgName);

        TopAppObservable.getInstance().deleteObserver(observer);
        event("com.game", "com.game.Main", System.currentTimeMillis() - 500, FG);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(TopAppObservable.POLL_INTERVAL_MS * 3));
        assertEquals(2, seen.size());
    }
}
