/*
 * Reports whether the app may draw overlay windows, returning false when any step throws.
 */
package com.velnetec.edu.mate.view;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

import app.fragment.DeviceInfo;

public class OverlayPermission {
    @TargetApi(19)
    public static boolean canDrawOverlays(Context context) {
        try {
            // Below API 23, and on devices that DeviceInfo reports as Meizu, the answer comes from
            // AppOpsManager.checkOp, called by reflection with the OP_SYSTEM_ALERT_WINDOW code,
            // the calling uid and this package. Outside a binder call, getCallingUid returns this
            // process's own uid. A result of 0, AppOpsManager.MODE_ALLOWED, means granted. From
            // API 23 on, Settings.canDrawOverlays answers directly.
            if (Build.VERSION.SDK_INT < 23 || DeviceInfo.isMeizu()) {
                AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class<?> _class = AppOpsManager.class;
                int actionType = AppOpsManager.class.getField("OP_SYSTEM_ALERT_WINDOW").getInt(manager);
                Method method = _class.getDeclaredMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class);
                int uid = Binder.getCallingUid();
                return (int) method.invoke(manager, actionType, uid, context.getPackageName()) == 0;
            } else {
                return Settings.canDrawOverlays(context);
            }
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
        return false;
    }
}
