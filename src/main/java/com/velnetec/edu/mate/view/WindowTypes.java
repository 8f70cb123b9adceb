/*
 * Picks the WindowManager window type for the overlays from overlay permission and API level.
 */
package com.velnetec.edu.mate.view;

import android.os.Build;
import android.view.WindowManager;

import app.fragment.DeviceInfo;

public class WindowTypes {

    public static int getWindowType() {
        boolean canDraw = OverlayPermission.canDrawOverlays(DeviceInfo.getContext());
        // With permission, API 26 and above uses TYPE_APPLICATION_OVERLAY and older versions use
        // TYPE_PRIORITY_PHONE. Without permission, every path returns TYPE_TOAST, including the
        // Huawei check.
        if (canDraw) {
            if (isAndroidOreo()) {
                return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                return WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
            }
        } else {
            if (!isAndroidOreo() && DeviceInfo.isHuawei()) {
                return WindowManager.LayoutParams.TYPE_TOAST;
            }
        }

        return WindowManager.LayoutParams.TYPE_TOAST;
    }

    private static boolean isAndroidOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
