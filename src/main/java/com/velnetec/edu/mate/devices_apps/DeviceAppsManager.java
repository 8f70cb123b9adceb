package com.velnetec.edu.mate.devices_apps;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;

import app.fragment.DeviceInfo;

/**
 * Hands out the usage-stats service only while this app holds usage access.
 */
public class DeviceAppsManager {

    public static UsageStatsManager get() {
        Context context = DeviceInfo.getContext();
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName());
            if (mode != AppOpsManager.MODE_ALLOWED) {
                return null;
            }
            return (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        } catch (Throwable e) {
            return null;
        }
    }
}
