/*
 * Classifies the device's vendor ROM from build fingerprints and manufacturer names. getRomType
 * runs detection once and caches the result in a static field, where EROM_NONE means not yet
 * detected. detectRom never returns EROM_NONE, so later calls reuse the cached value.
 */
package app.fragment;

import android.os.Build;
import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * 手机系统的ROM类型判断
 */
public class RomDetector {
    public enum RomType {
        EROM_NONE,
        EROM_NORMAL,
        EROM_LG,
        EROM_ZTE,
        EROM_MI,
        EROM_SAMSUNG,
        EROM_VIVO,
        EROM_OPPO,
        EROM_MEIZU,
        EROM_GIONEE,
        EROM_HUAWEI,
        EROM_HUAWEI_EMUI_3,
        EROM_COOLPAD,
        EROM_TCL,
        EROM_SMARTISAN,
        EROM_HTC
    }

    private static RomType currentRom = RomType.EROM_NONE;

    public static RomType getRomType() {
        if (RomType.EROM_NONE == currentRom) {
            currentRom = detectRom();
        }

        return currentRom;
    }


    /**
     * Calls the hidden android.os.SystemProperties.get(key, "unknown") through reflection; the
     * result is "unknown" when the property is unset or the lookup fails.
     */
    private static Object getSystemProperty(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);

            return get.invoke(systemProperties, key, "unknown");
        } catch (Throwable e) {
            // fall back to the default value below
        }

        return "unknown";
    }

    /**
     * Joins the lower-cased fingerprint, manufacturer, vendor fingerprint and vendor manufacturer
     * with commas. A value is skipped when it is empty or "unknown", and a vendor value is also
     * skipped when it matches its Build value. The first keyword found anywhere in the string
     * decides the type, so order matters: a string with both "htc" and "samsung" gives EROM_HTC.
     * With fingerprint "unknown" and manufacturer "Samsung" the string is ",samsung", giving
     * EROM_SAMSUNG; no match gives EROM_NORMAL.
     */
    private static RomType detectRom() {
        StringBuilder sb = new StringBuilder();
        String fingerPrint = Build.FINGERPRINT;
        String manu = Build.MANUFACTURER;
        if (!TextUtils.isEmpty(fingerPrint)
                && !TextUtils.equals(fingerPrint, "unknown")) {
            sb.append(fingerPrint.toLowerCase(Locale.US));
        }

        if (!TextUtils.isEmpty(manu) && !TextUtils.equals(manu, "unknown")) {
            sb.append(",").append(manu.toLowerCase(Locale.US));
        }

        String roro_fp = (String) getSystemProperty("ro.vendor.build.fingerprint");
        // Compared with the fingerprint before lower-casing, so a vendor fingerprint is skipped
        // only when it is an exact duplicate.
        if (!TextUtils.isEmpty(roro_fp)
                && !TextUtils.equals(roro_fp, "unknown")
                && !TextUtils.equals(fingerPrint, roro_fp)) {
            sb.append(",").append(roro_fp.toLowerCase(Locale.US));
        }

        String ro_manu = (String) getSystemProperty("ro.vendor.product.manufacturer");
        if (!TextUtils.isEmpty(ro_manu)
                && !TextUtils.equals(ro_manu, "unknown")
                && !TextUtils.equals(manu, ro_manu)) {
            sb.append(",").append(ro_manu.toLowerCase(Locale.US));
        }

        String mfgString = sb.toString();

        ZLog.e("EnvPlatform", mfgString);

        if (mfgString.contains("htc")) {
            return RomType.EROM_HTC;
        }

        if (mfgString.contains("lg")) {
            return RomType.EROM_LG;
        }

        if (mfgString.contains("zte")) {
            return RomType.EROM_ZTE;
        }

        if (mfgString.contains("xiaomi")) {
            return RomType.EROM_MI;
        }

        if (mfgString.contains("samsung")) {
            return RomType.EROM_SAMSUNG;
        }

        if (mfgString.contains("vivo")) {
            return RomType.EROM_VIVO;
        }

        if (mfgString.contains("oppo")) {
            return RomType.EROM_OPPO;
        }

        if (mfgString.contains("meizu")) {
            return RomType.EROM_MEIZU;
        }

        if (mfgString.contains("gionee")) {
            return RomType.EROM_GIONEE;
        }

        if (mfgString.contains("tcl")) {
            return RomType.EROM_TCL;
        }

        if (mfgString.contains("coolpad") || mfgString.contains("yulong")) {
            return RomType.EROM_COOLPAD;
        }

        if (mfgString.contains("huawei") || mfgString.contains("honor")) {
            // The EMUI property is not lower-cased, so "EmotionUI 3" must match exactly; "unknown"
            // falls through to EROM_HUAWEI.
            String emui_version = (String) getSystemProperty("ro.build.version.emui");
            if (emui_version.contains("EmotionUI 3")) {
                return RomType.EROM_HUAWEI_EMUI_3;
            } else {
                return RomType.EROM_HUAWEI;
            }
        }

        if (mfgString.contains("smartisan")) {
            return RomType.EROM_SMARTISAN;
        }

        return RomType.EROM_NORMAL;
    }
}
