/*
 * Exposes static wrappers around a device-management implementation that is loaded by class name
 * at runtime and used through MdmInterface. Each wrapper first checks
 * ChannelDetector.isHwChannel(). Off that channel it returns true, or does nothing in setAdmin2,
 * so callers treat the step as done. On the channel it forwards to the lazily created instance,
 * catches any Throwable, logs or prints it, and returns false. Most wrappers report success
 * whenever the call returns without throwing. isGpsTurnOn, setAppPermissionTrusted2 and
 * setDevicesAllowed2 instead pass on the boolean the implementation returns.
 */
package com.velnetec.edu.mate.mdm;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.os.Build;

import app.fragment.ChannelDetector;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;

// 反射调用华为 mdm 接口
public class HwMdmFacade {
    private static final String TAG = "EduHwMdm";
    /**
     * Cached implementation shared by every wrapper; it stays null when loading fails, so the next
     * getMdm() call tries to load it again.
     */
    private static MdmInterface mdmInstance = null;

    private static MdmInterface getMdm() {
        if (null == mdmInstance) {
            try {
                // The class is looked up only at runtime, so it does not have to be present when
                // this code is compiled, and newInstance needs a no-argument constructor. If the
                // lookup or cast fails, getMdm() returns null; the caller's method call then
                // throws NullPointerException, which its catch turns into false.
                mdmInstance = (MdmInterface) Class.forName("com.velnetec.edu.mdm.EduHMdm").newInstance();
            } catch (Throwable throwable) {
                ZLog.e(TAG, throwable.toString());
            }
        }
        return mdmInstance;
    }

    /**
     * Returns nothing, so a failure to register the admin component reaches only the log.
     */
    public static void setAdmin2(ComponentName admin) {
        if (!ChannelDetector.isHwChannel()) {
            return;
        }
        try {
            getMdm().setAdmin(admin);
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
        }
    }

    public static boolean setPersistentApps2(boolean isAdd , List<String> pkgs) {
        if (!ChannelDetector.isHwChannel()) {
            // Off the channel, true tells callers such as MdmManager.applyMdmPolicies to carry on
            // as if the policy had been applied.
            return true;
        }

        try {
            getMdm().setPersistentApps(isAdd, pkgs);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean turnOnGps2(boolean turnOn) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().turnOnGps(turnOn);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean isGpsTurnOn() {
        if (!ChannelDetector.isHwChannel()) {
            // Off the channel this reports GPS as on without reading any device state.
            return true;
        }

        try {
            return getMdm().isGPSTurnOn();
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean setAppPermissionTrusted2(String appName) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            return getMdm().setAppPermissionTrusted(appName);
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean setUninstallBlockApps2(boolean isAdd , List<String> pkgs) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().setUninstallBlockApps(isAdd, pkgs);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean killApplicationProcess2(String pkgName) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().killApplicationProcess(pkgName);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    /**
     * The annotation only tells lint which API level to assume; it adds no runtime check.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean silentUninstallApk(String packageName) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().silentUnInstallApk(packageName);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean ignoreFrequentRelaunchAppList2(boolean isignore, ArrayList<String> list) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().ignoreFrequentRelaunchAppList(isignore, list);
            return true;
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }

    public static boolean setDisabledDeactivateMdmPackages2(boolean isAdd, List<String> packageNames) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().setDisabledDeactivateMdmPackages(isAdd, packageNames);
            return true;
        } catch (Throwable throwable) {
            // Unlike most wrappers, this one and setSuperWhiteListForHwSystemManger2 print the
            // stack trace instead of writing to ZLog, then fall through to return false.
            throwable.printStackTrace();
        }
        return false;
    }

    public static boolean setSuperWhiteListForHwSystemManger2(boolean isAdd, ArrayList<String> list) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            getMdm().setSuperWhiteListForHwSystemManger(isAdd, list);
            return true;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return false;

    }

    public static boolean setDevicesAllowed2(boolean isAdd, List<String> deviceIds) {
        if (!ChannelDetector.isHwChannel()) {
            return true;
        }

        try {
            // The implementation's own result is returned here, so false can mean either a refusal
            // or a thrown error.
            return getMdm().setDevicesAllowed(isAdd, deviceIds);
        } catch (Throwable throwable) {
            ZLog.e(TAG, throwable.toString());
            return false;
        }
    }
}
