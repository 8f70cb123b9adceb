package app.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velnetec.platform.log.ZLog;

/**
 * The distribution channel the build was made for, from the application's manifest meta-data:
 * {@code CHANNEL} (the store code, e.g. 1004, 1005), {@code CHANNEL_HW} (the Huawei MDM build)
 * and {@code CHANNEL_SPECIAL} (the build that may uninstall itself and skips auto-start).
 */
public class ChannelDetector {

    private static final String TAG = "ChannelDetector";

    /** The store code, or -1 when the build names none. */
    public static int readChannelCode() {
        return metaData().getInt("CHANNEL", -1);
    }

    public static boolean isHwChannel() {
        return metaData().getBoolean("CHANNEL_HW", false);
    }

    public static boolean isSpecialChannel() {
        return metaData().getBoolean("CHANNEL_SPECIAL", false);
    }

    private static Bundle metaData() {
        try {
            ApplicationInfo info = DeviceInfo.getContext().getPackageManager()
                    .getApplicationInfo(DeviceInfo.getPackageName2(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                return info.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            ZLog.e(TAG, e.toString());
        }
        return Bundle.EMPTY;
    }
}
