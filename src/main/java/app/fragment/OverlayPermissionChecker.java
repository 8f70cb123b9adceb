package app.fragment;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

public class OverlayPermissionChecker {

    /**
     * The SYSTEM_ALERT_WINDOW app-op mode of this app; 0 (MODE_ALLOWED) means granted.
     */
    @TargetApi(23)
    public static int getOpMode(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                context.getPackageName());
    }
}
