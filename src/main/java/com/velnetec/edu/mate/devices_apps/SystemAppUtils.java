package com.velnetec.edu.mate.devices_apps;

import android.content.pm.ApplicationInfo;

public class SystemAppUtils {

    public static boolean isSystemApp(String pkg) {
        ApplicationInfo info = AppPkgInfoUtils.getApplicationInfo(pkg);
        return info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
