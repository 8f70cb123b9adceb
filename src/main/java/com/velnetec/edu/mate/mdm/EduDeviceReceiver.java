package com.velnetec.edu.mate.mdm;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnetec.platform.log.ZLog;

/**
 * The app's device admin. Once the user activates it, the self-protection policies are applied.
 */
public class EduDeviceReceiver extends DeviceAdminReceiver {
    private static final String TAG = "EduDeviceReceiver";

    @Override
    public void onEnabled(Context context, Intent intent) {
        ZLog.c(TAG, "onEnabled");
        MdmManager.applyMdmPolicies();
    }
}
