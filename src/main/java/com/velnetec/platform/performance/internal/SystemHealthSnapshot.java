/*
 * Copies this app's UID health statistics from SystemHealthManager into public fields at one point
 * in time. snapshot returns null below API level 24 (N) or when the service is unavailable.
 * Otherwise each field is filled only if its stat is present, so missing ones stay 0 or null. Some
 * fields add several stats together, and serviceTime sums one measurement across every per-process
 * entry. getTimerTime and getTimersTotal later read times from the captured TimerStat objects.
 */
package com.velnetec.platform.performance.internal;

import android.content.Context;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.TimerStat;

import java.util.Map;

public class SystemHealthSnapshot {
    public long cpuTime;
    public long networkTime;
    public long jobCount;
    public long alarmCount;

    public long serviceTime;
    public long mobileRxBytes;
    public long wifiRxBytes;
    public long cpuWakeTime;
    public long radioTime;

    public long wakeLockTime;

    /**
     * These hold the TimerStat objects themselves; the helper getters below read their times.
     */
    public TimerStat timer;
    public Map<String, TimerStat> timers;

    public long mobileRxBytesA;
    public long mobileRxBytesB;
    public long mobileTxBytesA;
    public long mobileTxBytesB;

    /**
     * Private so that instances come only from snapshot.
     */
    private SystemHealthSnapshot() {
    }

    /**
     * Returns null where SystemHealthManager cannot be used, so callers must check the result.
     */
    public static SystemHealthSnapshot snapshot(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        // Looked up by the literal service name "systemhealth".
        SystemHealthManager systemHealth = (SystemHealthManager) context.getSystemService("systemhealth");
        if (systemHealth == null) {
            return null;
        }
        // takeMyUidSnapshot covers only the calling app's own UID.
        android.os.health.HealthStats uidStats = systemHealth.takeMyUidSnapshot();
        SystemHealthSnapshot snapshot = new SystemHealthSnapshot();
        // The numeric keys are UID health stats identifiers
        if (uidStats.hasMeasurement(10064)) {
            snapshot.cpuTime = uidStats.getMeasurement(10064);
        }
        if (uidStats.hasMeasurement(10019)) {
            snapshot.mobileRxBytes = uidStats.getMeasurement(10019);
        }
        if (uidStats.hasMeasurement(10027)) {
            snapshot.wifiRxBytes = uidStats.getMeasurement(10027);
        }
        if (uidStats.hasMeasurement(10023)) {
            snapshot.wakeLockTime = uidStats.getMeasurement(10023);
        }

        if (uidStats.hasTimer(10011)) {
            snapshot.timer = uidStats.getTimer(10011);
        }
        if (uidStats.hasTimer(10012)) {
            snapshot.timers = uidStats.getTimers(10012);
        }

        // networkTime is the sum of two measurements; either one alone is used when the other is
        // absent.
        if (uidStats.hasMeasurement(10063)) {
            snapshot.networkTime = uidStats.getMeasurement(10063);
        }
        if (uidStats.hasMeasurement(10062)) {
            snapshot.networkTime += uidStats.getMeasurement(10062);
        }

        if (uidStats.hasMeasurement(10001)) {
            snapshot.jobCount = uidStats.getMeasurement(10001);
        }
        if (uidStats.hasMeasurement(10002)) {
            snapshot.alarmCount = uidStats.getMeasurement(10002);
        }

        if (uidStats.hasStats(10013)) {
            Map<String, android.os.health.HealthStats> processStats = uidStats.getStats(10013);
            for (android.os.health.HealthStats pStats : processStats.values()) {
                // Each per-process entry's measurement is added only when that entry reports it.
                if (pStats.hasMeasurement(20002)) {
                    snapshot.serviceTime += pStats.getMeasurement(20002);
                }
            }
        }

        // cpuWakeTime and radioTime follow the same pattern, each adding two measurements onto a
        // starting value of zero.
        if (uidStats.hasMeasurement(10018)) {
            snapshot.cpuWakeTime += uidStats.getMeasurement(10018);
        }
        if (uidStats.hasMeasurement(10017)) {
            snapshot.cpuWakeTime += uidStats.getMeasurement(10017);
        }

        if (uidStats.hasMeasurement(10026)) {
            snapshot.radioTime += uidStats.getMeasurement(10026);
        }

        if (uidStats.hasMeasurement(10025)) {
            snapshot.radioTime += uidStats.getMeasurement(10025);
        }

        // Each B field is read only when its A measurement exists, so a B value present without
        // its A stays 0.
        if (uidStats.hasMeasurement(10048)) {
            snapshot.mobileRxBytesA = uidStats.getMeasurement(10048);
            if (uidStats.hasMeasurement(10049)) {
                snapshot.mobileRxBytesB = uidStats.getMeasurement(10049);
            }
        }
        if (uidStats.hasMeasurement(10050)) {
            snapshot.mobileTxBytesA = uidStats.getMeasurement(10050);
            if (uidStats.hasMeasurement(10051)) {
                snapshot.mobileTxBytesB = uidStats.getMeasurement(10051);
            }
        }
        return snapshot;
    }

    /**
     * Returns 0 when no timer was captured; the version check guards the TimerStat call.
     */
    public long getTimerTime() {
        if (timer == null) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return timer.getTime();
        }
        return 0;
    }

    /**
     * Adds the time of every TimerStat in the map, so an empty or missing map yields 0. The
     * running total is an int that widens to long on return.
     */
    public long getTimersTotal() {
        if (timers == null) {
            return 0;
        } else {
            int total = 0;
            for (TimerStat stat : timers.values()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    total += stat.getTime();
                }
            }
            return total;
        }
    }
}
