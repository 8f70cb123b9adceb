package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.velnetec.platform.log.ZLog;

/**
 * Phone calls: dialling a number and asking about the call state and the dialer app.
 */
public class CallUtils {

    private static final String TAG = "CallUtils";

    /** Starts the call at once (CALL_PHONE); without the permission the dialer opens instead. */
    public static void callDirectly(String tel) {
        Context context = DeviceInfo.getContext();
        Uri uri = Uri.parse("tel:" + tel);
        try {
            context.startActivity(new Intent(Intent.ACTION_CALL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            ZLog.e(TAG, "callDirectly: " + e);
            context.startActivity(new Intent(Intent.ACTION_DIAL, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static boolean isCallIdle() {
        TelephonyManager tm = (TelephonyManager) DeviceInfo.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null || tm.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        } catch (SecurityException e) {
            return true;
        }
    }

    public static String getDialerPackage() {
        Context context = DeviceInfo.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecom != null && telecom.getDefaultDialerPackage() != null) {
                return telecom.getDefaultDialerPackage();
            }
        }
        ResolveInfo info = context.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_DIAL), 0);
        return info == null ? null : info.activityInfo.packageName;
    }
}
