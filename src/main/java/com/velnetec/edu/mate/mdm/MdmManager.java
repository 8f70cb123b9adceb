/*
 * Activates the app's device-admin receiver and applies or clears the vendor policies that protect
 * the app's own package. startAdmin opens the system activation screen. applyMdmPolicies runs once
 * the admin is active and records completion in GuideStore so later calls skip it.
 * clearMdmPolicies reverses three of those policies.
 */
package com.velnetec.edu.mate.mdm;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import app.fragment.ChannelDetector;
import app.fragment.DeviceInfo;
import app.fragment.GuideStore;
import app.fragment.ToastUtils;

import com.velnetec.edu.mate.R;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;

public class MdmManager {

    private static final String TAG = "EduMdm";

    public static ComponentName getAdminComponent() {
        return new ComponentName(DeviceInfo.getContext(), EduDeviceReceiver.class);
    }

    public static DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) DeviceInfo.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static boolean isAdminActive2() {
        // Off the vendor channel this is always true, even when the admin is inactive, so the
        // policy methods proceed and the facade's no-op wrappers return true.
        return getDevicePolicyManager().isAdminActive(getAdminComponent()) || !ChannelDetector.isHwChannel();
    }

    public static void startAdmin(Activity activity) {
        if (null == activity) {
            return;
        }
        final Intent activeIntent = new Intent("android.app.action.DEVICE_ADMIN_ENABLED");
        final String appPkgName = DeviceInfo.getContext().getPackageName();
        final PackageManager pm = DeviceInfo.getContext().getPackageManager();
        final List<ResolveInfo> receiverResolveInfos = pm.queryBroadcastReceivers(activeIntent, 0);
        // A null list shows a toast. An empty list just leaves the flag false, so nothing happens
        // and no message appears.
        if (null == receiverResolveInfos) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.no_device_receiver);
            return;
        }

        boolean isDeviceReceiverExist = false;
        for (ResolveInfo ri : receiverResolveInfos) {
            String pkgName = ri.activityInfo.packageName;
            // Only a receiver declared in this app's own package counts; admin receivers from
            // other apps are skipped.
            if (!appPkgName.equals(pkgName)) {
                continue;
            }
            isDeviceReceiverExist = true;
            break;
        }

        if (isDeviceReceiverExist) {
            ZLog.c(TAG, " startAdmin   ");
            Intent intent = new Intent("android.app.action.ADD_DEVICE_ADMIN");
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, getAdminComponent());
            activity.startActivity(intent);
        }
    }

    public static void applyMdmPolicies() {
        // The GuideStore flag makes a successful run happen only once.
        if (!isAdminActive2() || GuideStore.isHwFinish()) {
            return;
        }

        ArrayList<String> hwApkList = new ArrayList<>();
        hwApkList.add(DeviceInfo.getPackageName2());

        // The && chain stops at the first false, so later policies are not attempted. The finish
        // flag stays unset and the next call retries all four. Off the channel every wrapper
        // returns true, so the flag is set immediately.
        boolean result = HwMdmFacade.setPersistentApps2(true, hwApkList) &&
                HwMdmFacade.setUninstallBlockApps2(true, hwApkList) &&
                HwMdmFacade.setDisabledDeactivateMdmPackages2(true, hwApkList) &&
                HwMdmFacade.ignoreFrequentRelaunchAppList2(true, hwApkList);
        if(result){
            GuideStore.markHwFinish();
        }
    }

    public static void clearMdmPolicies() {
        if (!isAdminActive2()) {
            return;
        }

        List<String> hwApkList = new ArrayList<>();
        hwApkList.add(DeviceInfo.getPackageName2());

        // Deactivation protection is lifted only after both earlier removals succeed, and its own
        // result is not checked.
        if (HwMdmFacade.setPersistentApps2(false, hwApkList) &&
                HwMdmFacade.setUninstallBlockApps2(false, hwApkList)) {
            HwMdmFacade.setDisabledDeactivateMdmPackages2(false, hwApkList);
        }
    }
}
