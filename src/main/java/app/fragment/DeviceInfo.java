/*
 * Gathers device and process facts from a context handed to init, Android Build fields, system
 * settings and RomDetector. init must run first: it stores the context and derives the
 * process-role flags from the current process name. Before that, every role getter returns false
 * and getContext returns null. Package name and version code are looked up lazily and cached in
 * static fields. Each vendor check compares RomDetector.getRomType() against RomType constants,
 * and the enterprise check also probes for a vendor SDK class by name.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceInfo {
    /**
     * Set only by init; getPackageName2 dereferences it, so init must have run before that call.
     */
    private static Context appContext;

    private static final String daemonSuffix = ":Daemon";
    private static final String crashHandlerSuffix = ":CrashHandler";
    private static final String uuPvdSuffix = ":UUPvd";
    private static final String uuSandboxSuffix = ":UUSandbox";

    private static boolean isDaemonProcess;
    private static boolean isMainProcess;
    private static boolean isCrashHandlerProcess;
    private static boolean isPvdProcess;
    private static boolean isSandboxProcess;

    private static String cachedPackageName;
    private static int cachedVersionCode;
    private static String cachedText;

    public static Context getContext() {
        return appContext;
    }

    /**
     * Role flags come from the process name. The main process is the one whose name equals the
     * package name exactly, and the others match by suffix, so "<package>:Daemon" sets only
     * isDaemonProcess. Each call overwrites all five flags.
     */
    public static void init(Context context) {
        appContext = context;
        String processName = DeviceIdentifiers.getProcessName();
        isDaemonProcess = processName.endsWith(daemonSuffix);
        isMainProcess = processName.equals(context.getPackageName());
        isCrashHandlerProcess = processName.endsWith(crashHandlerSuffix);
        isPvdProcess = processName.endsWith(uuPvdSuffix);
        isSandboxProcess = processName.endsWith(uuSandboxSuffix);
    }

    /**
     * Caches on first use; TextUtils.isEmpty treats both null and "" as unset, so an empty result
     * is fetched again on the next call.
     */
    public static String getPackageName2() {
        if (TextUtils.isEmpty(cachedPackageName)) {
            cachedPackageName = getContext().getPackageName();
        }
        return cachedPackageName;
    }

    /**
     * Only a positive value is cached, so a lookup that yields 0 or a negative number is repeated
     * on every call.
     */
    public static int getVersionCode() {
        if (cachedVersionCode <= 0) {
            cachedVersionCode = DeviceIdentifiers.getVersionCode(appContext, getPackageName2());
        }
        return cachedVersionCode;
    }

    public static boolean isDaemon() {
        return isDaemonProcess;
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public static boolean isMainProcessFlag() {
        return isMainProcess;
    }

    public static boolean isCrashHandler() {
        return isCrashHandlerProcess;
    }

    public static boolean isPvd() {
        return isPvdProcess;
    }

    /**
     * Serials containing "12345678" or "abcd" in any letter case count as unusable and give null;
     * for example "ABCD9F" lowercases to "abcd9f" and is rejected. A null or empty serial is
     * returned unchanged.
     */
    public static String getSerialNumber() {
        String sn = Build.SERIAL;
        if (!TextUtils.isEmpty(sn)) {
            String lowerSn = sn.toLowerCase();
            if (lowerSn.contains("12345678") || lowerSn.contains("abcd")) {
                return null;
            }
        }
        return sn;
    }

    /**
     * Returns whatever DeviceIdentifiers.getWifiMacAddress yields for the stored context, or null
     * if that call throws anything.
     */
    @SuppressLint("HardwareIds") public static String getAndroidId() {
        try {
            return DeviceIdentifiers.getWifiMacAddress(getContext());
        } catch (Throwable t) {
        }
        return null;
    }

    /**
     * Turns Wi-Fi on only when it is off. Any exception, including one from a null context, is
     * swallowed and the call does nothing.
     */
    public static void enableWifi() {
        try {
            WifiManager manager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (!manager.isWifiEnabled()) {
                manager.setWifiEnabled(true);
            }
        } catch (Exception e) {
        }
    }

    public static boolean isSandbox() {
        return isSandboxProcess;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * The containment check is case-sensitive. Model "Pixel 3" with manufacturer "Google" gives
     * "Google Pixel 3", while a model that already contains the exact manufacturer string is
     * returned alone.
     */
    public static String getDeviceName() {
        String model = getModel();
        String manu = getManufacturer();
        if (model.contains(manu)) {
            return model;
        } else {
            return manu + " " + model;
        }
    }

    public static boolean isLollipopOrLater() {
        return getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Checks run in this order and the first match wins; any other vendor, Samsung included,
     * yields "etc".
     */
    public static String getRomName() {
        if (isVivo()) {
            return "vivo";
        } else if (isOppo()) {
            return "oppo";
        } else if (isHuawei()) {
            return "huawei";
        } else if (isXiaomi()) {
            return "xiaomi";
        } else {
            return "etc";
        }
    }

    /**
     * Counts both the generic Huawei type and the EMUI 3 type, so isHuaweiEmui3 being true implies
     * isHuawei is true.
     */
    public static boolean isHuawei() {
        return RomDetector.RomType.EROM_HUAWEI == RomDetector.getRomType()
                || RomDetector.RomType.EROM_HUAWEI_EMUI_3 == RomDetector.getRomType();
    }

    public static boolean isCoolpad() {
        return RomDetector.RomType.EROM_COOLPAD == RomDetector.getRomType();
    }

    public static boolean isTcl() {
        return RomDetector.RomType.EROM_TCL == RomDetector.getRomType();
    }

    public static boolean isHuaweiEmui3() {
        return RomDetector.RomType.EROM_HUAWEI_EMUI_3 == RomDetector.getRomType();
    }

    public static boolean isZte() {
        return RomDetector.RomType.EROM_ZTE == RomDetector.getRomType();
    }

    public static boolean isLg() {
        return RomDetector.RomType.EROM_LG == RomDetector.getRomType();
    }

    public static boolean isXiaomi() {
        return RomDetector.RomType.EROM_MI == RomDetector.getRomType();
    }

    public static boolean isSamsung() {
        return RomDetector.RomType.EROM_SAMSUNG == RomDetector.getRomType();
    }

    public static boolean isVivo() {
        return RomDetector.RomType.EROM_VIVO == RomDetector.getRomType();
    }

    public static boolean isOppo() {
        return RomDetector.RomType.EROM_OPPO == RomDetector.getRomType();
    }

    /**
     * Reads the system setting with a default of 0, so a missing value counts as off.
     */
    public static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }

    public static boolean isMeizu() {
        return RomDetector.RomType.EROM_MEIZU == RomDetector.getRomType();
    }

    public static boolean isGionee() {
        return RomDetector.RomType.EROM_GIONEE == RomDetector.getRomType();
    }

    public static boolean isSmartisan() {
        return RomDetector.RomType.EROM_SMARTISAN == RomDetector.getRomType();
    }

    public static boolean isHtc() {
        return RomDetector.RomType.EROM_HTC == RomDetector.getRomType();
    }

    /**
     * Only Huawei and Xiaomi devices can report true, and only when the matching vendor SDK class
     * loads; a failed lookup is logged and reported as false.
     */
    public static boolean isEnterpriseManaged() {
        if (isHuawei()) {
            return hasHuaweiAdminSdk();
        } else if (isXiaomi()) {
            return hasMiuiEnterpriseSdk();
        }
        return false;
    }

    private static boolean hasMiuiEnterpriseSdk() {
        boolean ret = false;
        try {
            Class.forName("com.miui.enterprise.sdk.PhoneManager");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    private static boolean hasHuaweiAdminSdk() {
        boolean ret = false;
        try {
            Class.forName("com.huawei.android.app.admin.DeviceRestrictionManager");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getOsName() {
        return "android";
    }
}
