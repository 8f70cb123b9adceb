package com.velnetec.edu.mate.devices_apps;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import app.fragment.DeviceInfo;

public class AppPkgInfoUtils {

    /**
     * Null when the package is not installed.
     */
    public static ApplicationInfo getApplicationInfo(String pkg) {
        try {
            return DeviceInfo.getContext().getPackageManager().getApplicationInfo(pkg, 0);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * The app's label, or the package name itself when it is not installed.
     */
    public static CharSequence getAppLabel(String pkg) {
        ApplicationInfo info = getApplicationInfo(pkg);
        if (info == null) {
            return pkg;
        }
        PackageManager pm = DeviceInfo.getContext().getPackageManager();
        return info.loadLabel(pm);
    }
}
