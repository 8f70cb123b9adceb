package app.fragment;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.velnetec.edu.mate.devices_apps.DeviceAppsManager;
import com.velnetec.edu.mate.mdm.MdmManager;
import com.velnetec.platform.log.ZLog;

import java.util.Iterator;
import java.util.List;

import retrofit.CheckAdaptApi;

/**
 * Static helpers that check and request runtime permissions and open settings screens. Each opener
 * tries a server-supplied adaptation intent first, then built-in component names, then a generic
 * settings page.
 */
public class PermissionHelper {
    private static final String TAG = "DynamicPermissions";
    public static final int REQUEST_CODE = 1000;
    public static final int REQUEST_CODE_DEFAULT = 1;
    /**
     * hasAllPermissions and requestAllPermissions both use this list, so an entry added here is
     * both requested and required.
     */
    private static final String[] RUNTIME_PERMISSIONS = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_CALL_LOG", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

    public PermissionHelper() {
    }

    /**
     * Runs only on API 23 and up, where runtime permissions exist. A null activity makes this a
     * no-op. Results arrive with request code 1, not REQUEST_CODE.
     */
    public static void requestAllPermissions(Activity activity) {
        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, RUNTIME_PERMISSIONS, 1);
        }

    }

    /**
     * Below API 23, install-time grants always hold, so this returns true. A result of 0 means
     * PERMISSION_GRANTED.
     */
    private static boolean isGranted(String permission) {
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(DeviceInfo.getContext(), permission) == 0;
    }

    /**
     * Empty entries are skipped. Even with every grant in place, a false from the storage write
     * probe makes this return false, so it does file I/O and should stay off the main thread.
     */
    public static boolean hasAllPermissions() {
        String[] permissions = RUNTIME_PERMISSIONS;
        int count = permissions.length;

        for(int i = 0; i < count; ++i) {
            String permission = permissions[i];
            if (!TextUtils.isEmpty(permission)) {
                boolean result = isGranted(permission);
                if (!result) {
                    return false;
                }
            }
        }

        return OperationPermissionChecker.verifyStorageWritable();
    }

    public static boolean isCallLogGranted() {
        return isGranted("android.permission.READ_CALL_LOG");
    }

    /**
     * An adaptation intent, if one exists, takes priority over the system dialog. On success the
     * system dialog is never shown, and the activity result does not report the grant.
     */
    public static void requestCallLogPermission(Activity activity) {
        Intent intent = PermissionAdaptManager.getInstance().getGeneralIntent();
        if (intent != null) {
            try {
                // 268435456 is FLAG_ACTIVITY_NEW_TASK. It is needed because the start goes through
                // a non-Activity context. setFlags replaces any flags the adaptation intent
                // already carried.
                intent.setFlags(268435456);
                DeviceInfo.getContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.e("DynamicPermissions", e.toString());
            }
        }

        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_CALL_LOG"}, 1);
        }

    }

    public static boolean isPhoneStateGranted() {
        return isGranted("android.permission.READ_PHONE_STATE");
    }

    public static void requestPhoneStatePermission(Activity activity) {
        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 1);
        }

    }

    /**
     * The caller picks the request code, unlike the other request methods, which always use 1.
     */
    public static void requestCameraPermission(Activity activity, int requestCode) {
        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, requestCode);
        }

    }

    public static boolean isCameraGranted() {
        return isGranted("android.permission.CAMERA");
    }

    /**
     * Both storage permissions must be granted. Below API 23 this is always true.
     */
    public static boolean isStorageGranted() {
        boolean granted = true;
        if (23 <= Build.VERSION.SDK_INT) {
            granted &= isGranted("android.permission.WRITE_EXTERNAL_STORAGE");
            granted &= isGranted("android.permission.READ_EXTERNAL_STORAGE");
        }

        return granted;
    }

    public static void requestStoragePermission(Activity activity) {
        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            // REQUEST_INSTALL_PACKAGES is asked for along with storage, but isStorageGranted does
            // not check it.
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.REQUEST_INSTALL_PACKAGES"}, 1);
        }

    }

    /**
     * Both fine and coarse must be granted.
     */
    public static boolean isLocationGranted() {
        return isGranted("android.permission.ACCESS_FINE_LOCATION") && isGranted("android.permission.ACCESS_COARSE_LOCATION");
    }

    public static void requestLocationPermission(Activity activity) {
        Intent intent = PermissionAdaptManager.getInstance().getGeneralIntent();
        if (intent != null) {
            try {
                intent.setFlags(268435456);
                DeviceInfo.getContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.e("DynamicPermissions", e.toString());
            }
        }

        if (23 <= Build.VERSION.SDK_INT && activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 1);
        }

    }

    /**
     * If the adaptation intent is missing or fails, the method falls back to the standard
     * usage-access settings action. Failure of the fallback is ignored silently.
     */
    public static void openUsageAccessSettings() {
        Intent intent = PermissionAdaptManager.getInstance().getUsageIntent();
        if (intent != null) {
            try {
                intent.setFlags(268435456);
                DeviceInfo.getContext().startActivity(intent);
                return;
            } catch (Throwable e) {
                ZLog.e("DynamicPermissions", e.toString());
            }
        }

        try {
            Intent intent2 = new Intent("android.settings.USAGE_ACCESS_SETTINGS");
            intent2.addFlags(268435456);
            DeviceInfo.getContext().startActivity(intent2);
        } catch (Exception e) {
        }

    }

    /**
     * Xiaomi always goes to the MIUI permission editor and never consults the suspension intent.
     */
    public static void openOverlaySettings() {
        if (DeviceInfo.isXiaomi()) {
            openMiuiPermissionEditor();
        } else {
            Intent intent = PermissionAdaptManager.getInstance().getSuspensionIntent();
            if (intent != null) {
                try {
                    intent.setFlags(268435456);
                    DeviceInfo.getContext().startActivity(intent);
                    return;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }

            // The system overlay-permission screen exists only from API 23.
            if (23 <= Build.VERSION.SDK_INT) {
                try {
                    Intent intent2 = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                    intent2.addFlags(268435456);
                    DeviceInfo.getContext().startActivity(intent2);
                } catch (Exception e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }

        }
    }

    /**
     * Returns true once some screen was started. It returns false only when neither the adaptation
     * intent nor a vendor screen could be opened.
     */
    public static boolean openAutoStartSettings() {
        Intent intent = PermissionAdaptManager.getInstance().getFromBootIntent();
        if (intent != null) {
            try {
                intent.setFlags(268435456);
                DeviceInfo.getContext().startActivity(intent);
                return true;
            } catch (Throwable e) {
                ZLog.e("DynamicPermissions", e.toString());
            }
        }

        return openVendorAutoStart();
    }

    /**
     * Each vendor branch checks with canResolveIntent before starting. That keeps startActivity
     * from throwing here, since this method has no catch.
     */
    private static boolean openVendorAutoStart() {
        Intent temp;
        if (DeviceInfo.isVivo()) {
            temp = new Intent();
            // On Vivo, the BgStartUpManager class is only probed for existence. The
            // PurviewTabActivity class set after it is what actually opens. Below API 23, nothing
            // is attempted.
            if (Build.VERSION.SDK_INT >= 24) {
                temp.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                if (!canResolveIntent(temp)) {
                    return false;
                }

                temp.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity");
            } else {
                if (Build.VERSION.SDK_INT != 23) {
                    return false;
                }

                temp.setClassName("com.iqoo.secure", "com.iqoo.secure.authority.BgStartUpManager");
                if (!canResolveIntent(temp)) {
                    return false;
                }

                temp.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity");
            }

            temp.setFlags(268435456);
            DeviceInfo.getContext().startActivity(temp);
            return true;
        } else if (DeviceInfo.isOppo()) {
            temp = new Intent();
            if (Build.VERSION.SDK_INT >= 24) {
                temp.setClassName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
                if (!canResolveIntent(temp)) {
                    return false;
                }
            } else {
                if (Build.VERSION.SDK_INT != 23) {
                    return false;
                }

                temp.setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
                if (!canResolveIntent(temp)) {
                    return false;
                }
            }

            temp.setFlags(268435456);
            DeviceInfo.getContext().startActivity(temp);
            return true;
        } else if (DeviceInfo.isXiaomi()) {
            temp = new Intent();
            temp.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            if (!canResolveIntent(temp)) {
                return false;
            } else {
                temp.setFlags(268435456);
                DeviceInfo.getContext().startActivity(temp);
                return true;
            }
        } else if (DeviceInfo.isHuawei()) {
            temp = new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER");
            if (canResolveIntent(temp)) {
                // This setAction repeats the action already passed to the constructor and has no
                // effect.
                temp.setAction("huawei.intent.action.HSM_BOOTAPP_MANAGER");
                temp.setFlags(268435456);
                DeviceInfo.getContext().startActivity(temp);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * All four must hold. The order puts the cheap null check first.
     */
    public static boolean isAllSpecialEnabled() {
        return isAppsManagerReady() && canDrawOverlays() && isNotificationListenerEnabled() && MdmManager.isAdminActive2();
    }

    public static boolean isAppsManagerReady() {
        return null != DeviceAppsManager.get();
    }

    /**
     * A substring match on the flattened component list. Any listener entry that contains this
     * package name counts as enabled.
     */
    public static boolean isNotificationListenerEnabled() {
        String pkgName = DeviceInfo.getPackageName2();

        try {
            String flat = Settings.Secure.getString(DeviceInfo.getContext().getContentResolver(), "enabled_notification_listeners");
            return flat != null && flat.contains(pkgName);
        } catch (Throwable e) {
            ZLog.e("DynamicPermissions", "isNotificationEnabled: " + e.toString());
            return false;
        }
    }

    /**
     * On Meizu, or below API 23, the hidden app-op is read by reflection. On Vivo with a
     * suspension intent, a non-zero op mode is treated as denied before the public API is asked.
     * Any error yields false.
     */
    public static boolean canDrawOverlays() {
        try {
            if (Build.VERSION.SDK_INT >= 23 && !DeviceInfo.isMeizu()) {
                if (PermissionAdaptManager.getInstance().getSuspensionIntent() != null && DeviceInfo.isVivo()) {
                    try {
                        int result = OverlayPermissionChecker.getOpMode(DeviceInfo.getContext());
                        if (result != 0) {
                            return false;
                        }
                    } catch (Throwable e) {
                    }
                }

                return Settings.canDrawOverlays(DeviceInfo.getContext());
            } else {
                try {
                    return checkOverlayOp();
                } catch (Throwable e) {
                    return false;
                }
            }
        } catch (Throwable e) {
            ZLog.e("DynamicPermissions", e.toString());
            return false;
        }
    }

    // Reads the SYSTEM_ALERT_WINDOW app-op through reflection, since the API is hidden.
    private static boolean checkOverlayOp() throws Exception {
        AppOpsManager appOpsManager = (AppOpsManager) DeviceInfo.getContext().getSystemService("appops");
        int op = AppOpsManager.class.getField("OP_SYSTEM_ALERT_WINDOW").getInt(appOpsManager);
        Integer mode = (Integer) AppOpsManager.class.getDeclaredMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsManager, new Object[]{op, Binder.getCallingUid(), DeviceInfo.getContext().getPackageName()});
        // mode is unboxed here. A null return from checkOp would throw, and the caller catches
        // that as false.
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean canResolveIntent(Intent intent) {
        try {
            // 65536 is PackageManager.MATCH_DEFAULT_ONLY. Only activities that accept implicit
            // default starts are counted.
            return DeviceInfo.getContext().getPackageManager().queryIntentActivities(intent, 65536).size() > 0;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Intent createComponentIntent(String pkgName, String className) {
        Intent intent = new Intent();
        intent.setClassName(pkgName, className);
        return intent;
    }

    /**
     * The first attempt adds the extra_pkgname extra. The retry sends the plain app-details
     * intent.
     */
    private static void openAppDetailsSettings() {
        Context context = DeviceInfo.getContext();
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.addFlags(268435456);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));

        try {
            Intent appDetails = new Intent(intent);
            appDetails.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(appDetails);
        } catch (Throwable e) {
            try {
                context.startActivity(intent);
            } catch (Throwable e1) {
            }
        }

    }

    /**
     * Any failure in the ROM-specific chain drops to the top-level system settings screen.
     */
    public static void openPermissionSettings() {
        try {
            openPermissionSettingsByRom();
        } catch (Throwable e) {
            ZLog.e("DynamicPermissions", e.toString());

            try {
                Intent intent2 = new Intent("android.settings.SETTINGS");
                intent2.addFlags(268435456);
                DeviceInfo.getContext().startActivity(intent2);
            } catch (Throwable e1) {
                ZLog.e("DynamicPermissions", e1.toString());
            }
        }

    }

    private static void openPermissionSettingsByRom() {
        if (DeviceInfo.isHuawei()) {
            openHuaweiPermissionManager();
        } else if (DeviceInfo.isXiaomi()) {
            openMiuiPermissionEditor();
        } else if (DeviceInfo.isVivo()) {
            openVivoPermissionManager();
        } else if (DeviceInfo.isOppo()) {
            openColorOsPermissionManager();
        } else {
            openAppDetailsSettings();
        }

    }

    /**
     * Each adaptation action is tried in list order, and the first that starts wins. A null or
     * empty list goes straight to the built-in MIUI editors, then to app details.
     */
    private static void openMiuiPermissionEditor() {
        List<CheckAdaptApi.AdaptAction> adaptActions = PermissionAdaptManager.getInstance().getAdaptActions(UsageSource.General);
        Context context = DeviceInfo.getContext();
        Iterator<CheckAdaptApi.AdaptAction> iterator;
        CheckAdaptApi.AdaptAction adaptAction;
        if (adaptActions != null && !adaptActions.isEmpty()) {
            iterator = adaptActions.iterator();

            while (iterator.hasNext()) {
                adaptAction = iterator.next();

                try {
                    Intent intent3 = new Intent(adaptAction.intentAction);
                    intent3.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent3.addFlags(268435456);
                    intent3.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent3);
                    return;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.addFlags(268435456);
            intent.putExtra("extra_pkgname", context.getPackageName());
            context.startActivity(intent);
        } catch (Throwable e) {
            try {
                Intent intent2 = new Intent("miui.intent.action.APP_PERM_EDITOR");
                intent2.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                intent2.addFlags(268435456);
                intent2.putExtra("extra_pkgname", context.getPackageName());
                context.startActivity(intent2);
            } catch (Throwable e1) {
                openAppDetailsSettings();
            }
        }

    }

    /**
     * The built-in fallback uses getPackageName2 for the extra, while the adaptation actions use
     * context.getPackageName().
     */
    private static void openHuaweiPermissionManager() {
        List<CheckAdaptApi.AdaptAction> adaptActions = PermissionAdaptManager.getInstance().getAdaptActions(UsageSource.General);
        Context context = DeviceInfo.getContext();
        Iterator<CheckAdaptApi.AdaptAction> iterator;
        CheckAdaptApi.AdaptAction adaptAction;
        if (adaptActions != null && !adaptActions.isEmpty()) {
            iterator = adaptActions.iterator();

            while (iterator.hasNext()) {
                adaptAction = iterator.next();

                try {
                    Intent intent3 = new Intent(adaptAction.intentAction);
                    intent3.addFlags(268435456);
                    intent3.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent3.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent3);
                    return;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent("android.permission.GRANT_RUNTIME_PERMISSIONS");
            intent.addFlags(268435456);
            intent.putExtra("extra_pkgname", DeviceInfo.getPackageName2());
            intent.setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"));
            context.startActivity(intent);
        } catch (Throwable e) {
            openAppDetailsSettings();
        }

    }

    private static void openVivoPermissionManager() {
        List<CheckAdaptApi.AdaptAction> adaptActions = PermissionAdaptManager.getInstance().getAdaptActions(UsageSource.General);
        Context context = DeviceInfo.getContext();
        Iterator<CheckAdaptApi.AdaptAction> iterator;
        CheckAdaptApi.AdaptAction adaptAction;
        if (adaptActions != null && !adaptActions.isEmpty()) {
            iterator = adaptActions.iterator();

            while (iterator.hasNext()) {
                adaptAction = iterator.next();

                try {
                    Intent intent3 = new Intent(adaptAction.intentAction);
                    intent3.addFlags(268435456);
                    intent3.setClassName(adaptAction.pkgName, adaptAction.className);
                    intent3.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent3);
                    return;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }
        }

        // When the Vivo screen fails, the ColorOS permission manager is tried next, before app
        // details.
        try {
            Intent intent = new Intent();
            intent.addFlags(268435456);
            intent.putExtra("packageName", DeviceInfo.getPackageName2());
            intent.setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"));
            context.startActivity(intent);
        } catch (Throwable e) {
            try {
                Intent intent2 = new Intent();
                intent2.addFlags(268435456);
                intent2.putExtra("packageName", DeviceInfo.getPackageName2());
                intent2.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"));
                context.startActivity(intent2);
            } catch (Throwable e1) {
                openAppDetailsSettings();
            }
        }

    }

    private static void openColorOsPermissionManager() {
        List<CheckAdaptApi.AdaptAction> adaptActions = PermissionAdaptManager.getInstance().getAdaptActions(UsageSource.General);
        Context context = DeviceInfo.getContext();
        Iterator<CheckAdaptApi.AdaptAction> iterator;
        CheckAdaptApi.AdaptAction adaptAction;
        if (adaptActions != null && !adaptActions.isEmpty()) {
            iterator = adaptActions.iterator();

            while (iterator.hasNext()) {
                adaptAction = iterator.next();

                try {
                    Intent intent3 = new Intent(adaptAction.intentAction);
                    intent3.addFlags(268435456);
                    intent3.setClassName(adaptAction.pkgName, adaptAction.className);
                    context.startActivity(intent3);
                    return;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent();
            intent.addFlags(268435456);
            intent.setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity"));
            context.startActivity(intent);
        } catch (Throwable e) {
            openAppDetailsSettings();
        }

    }

    /**
     * Notification adaptation actions are tried first. After that comes the standard listener
     * settings action. Only ActivityNotFoundException triggers the explicit Settings component
     * fallback, and any other exception propagates.
     */
    public static boolean openNotificationSettings() {
        List<CheckAdaptApi.AdaptAction> adaptActions = PermissionAdaptManager.getInstance().getAdaptActions(UsageSource.Notification);
        Context context = DeviceInfo.getContext();
        Iterator<CheckAdaptApi.AdaptAction> iterator;
        CheckAdaptApi.AdaptAction adaptAction;
        if (adaptActions != null && !adaptActions.isEmpty()) {
            iterator = adaptActions.iterator();

            while (iterator.hasNext()) {
                adaptAction = iterator.next();

                try {
                    Intent intent3 = new Intent(adaptAction.intentAction);
                    intent3.addFlags(268435456);
                    intent3.setClassName(adaptAction.pkgName, adaptAction.className);
                    context.startActivity(intent3);
                    return true;
                } catch (Throwable e) {
                    ZLog.e("DynamicPermissions", e.toString());
                }
            }
        }

        try {
            Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            intent.addFlags(268435456);
            DeviceInfo.getContext().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent();
                intent.addFlags(268435456);
                intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                DeviceInfo.getContext().startActivity(intent);
                return true;
            } catch (Exception e1) {
                e1.printStackTrace();
                return false;
            }
        }
    }
}
