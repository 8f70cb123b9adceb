package com.velnetec.edu.mdm;

import android.content.ComponentName;

import com.velnetec.edu.mate.mdm.MdmInterface;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the vendor MDM SDK's EduHMdm, which HwMdmFacade loads by name. The real SDK drives
 * the device host; this one only keeps what it is told (admin, GPS, package and device lists,
 * killed and uninstalled packages) and answers from it.
 */
public class EduHMdm implements MdmInterface {
    private static final String TAG = "EduHMdm";

    private ComponentName admin;
    private boolean gpsOn;
    public final Set<String> persistentApps = new LinkedHashSet<>();
    public final Set<String> trustedApps = new LinkedHashSet<>();
    public final Set<String> uninstallBlocked = new LinkedHashSet<>();
    public final Set<String> ignoreRelaunch = new LinkedHashSet<>();
    public final Set<String> deactivateDisabled = new LinkedHashSet<>();
    public final Set<String> superWhiteList = new LinkedHashSet<>();
    public final Set<String> allowedDevices = new LinkedHashSet<>();
    public final List<String> killed = new ArrayList<>();
    public final List<String> uninstalled = new ArrayList<>();

    private static void apply(Set<String> set, boolean isAdd, Collection<String> items) {
        if (isAdd) {
            set.addAll(items);
        } else {
            set.removeAll(items);
        }
    }

    @Override
    public ComponentName getAdmin() {
        return admin;
    }

    @Override
    public void setAdmin(ComponentName adminComponent) {
        admin = adminComponent;
    }

    @Override
    public boolean isGPSTurnOn() {
        return gpsOn;
    }

    @Override
    public boolean turnOnGps(boolean turnOn) {
        gpsOn = turnOn;
        return true;
    }

    @Override
    public boolean setPersistentApps(boolean isAdd, List<String> pkgs) {
        apply(persistentApps, isAdd, pkgs);
        return true;
    }

    @Override
    public boolean setAppPermissionTrusted(String appName) {
        return trustedApps.add(appName);
    }

    @Override
    public boolean setUninstallBlockApps(boolean isAdd, List<String> pkgs) {
        apply(uninstallBlocked, isAdd, pkgs);
        return true;
    }

    @Override
    public boolean killApplicationProcess(String pkgName) {
        ZLog.c(TAG, "kill " + pkgName);
        return killed.add(pkgName);
    }

    @Override
    public boolean silentUnInstallApk(String packageName) {
        // A package blocked from uninstalling stays.
        return !uninstallBlocked.contains(packageName) && uninstalled.add(packageName);
    }

    @Override
    public boolean ignoreFrequentRelaunchAppList(boolean isigore, ArrayList<String> list) {
        apply(ignoreRelaunch, isigore, list);
        return true;
    }

    @Override
    public boolean setDisabledDeactivateMdmPackages(boolean isAdd, List<String> packageNames) {
        apply(deactivateDisabled, isAdd, packageNames);
        return true;
    }

    @Override
    public boolean setSuperWhiteListForHwSystemManger(boolean isAdd, ArrayList<String> list) {
        apply(superWhiteList, isAdd, list);
        return true;
    }

    @Override
    public boolean setDevicesAllowed(boolean isAdd, List<String> deviceIds) {
        apply(allowedDevices, isAdd, deviceIds);
        return true;
    }
}
