/*
 * Static helpers that read device details: the current process name, the Wi-Fi MAC address, the
 * external storage directory, an installed package's version code, and up to two IMEIs. They read
 * Android system services, system files or hidden methods by reflection. Except getProcessName,
 * each turns a failure into an empty, zero or null result instead of throwing. getSecondImei takes
 * the primary IMEI from getImei, then looks through the reflective slot lookups for a different
 * one.
 */
package app.fragment;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class DeviceIdentifiers {
    private static final String TAG = "arg";

    private static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Reads the running process's command line, whose first argument is the process name. Bytes
     * are copied until the first zero byte, end of file, or 256 bytes, and then decoded as UTF-8;
     * any failure is rethrown as AssertionError.
     */
    public static String getProcessName() {
        String strProcessName = "";
        FileInputStream fis = null;

        try {
            fis = new FileInputStream("/proc/self/cmdline");
            byte[] sJavaProgram = new byte[256];
            int nIndex = 0;

            int b;
            // read returns 0 for the NUL after the first argument and -1 at end of file, so either
            // one stops the loop.
            while ((b = fis.read()) > 0 && nIndex < sJavaProgram.length) {
                sJavaProgram[nIndex++] = (byte) b;
            }

            final String name = new String(sJavaProgram, 0, nIndex, "UTF-8");
            strProcessName = name;
        } catch (Throwable t) {
            throw new AssertionError(t);
        } finally {
            IoUtils.closeQuietly(fis);
        }

        return strProcessName;
    }

    public static String getWifiMacAddress(Context context) {
        String mac = "";
        try {
            // From Marshmallow on, the address is read from the wlan0 network interface; earlier
            // versions ask WifiManager for the current connection's address.
            if (isMarshmallowOrLater()) {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                while (interfaces.hasMoreElements()) {
                    NetworkInterface iF = interfaces.nextElement();

                    final String name = iF.getName();
                    if (!name.equalsIgnoreCase("wlan0")) {
                        continue;
                    }

                    byte[] addr = iF.getHardwareAddress();
                    // A missing hardware address ends the search with an empty result.
                    if (addr == null)
                        break;

                    // Each byte becomes two upper-case hex digits plus a colon, and then the
                    // trailing colon is removed; bytes 0x02 and 0xAB give "02:AB".
                    StringBuilder buf = new StringBuilder();
                    for (byte b : addr)
                        buf.append(String.format("%02X:", b));
                    if (buf.length() > 0)
                        buf.deleteCharAt(buf.length() - 1);
                    mac = buf.toString();
                    break;
                }
            } else {
                WifiManager wifiMan = ((WifiManager) context.getSystemService(
                        Context.WIFI_SERVICE));
                if (wifiMan != null) {
                    WifiInfo wifiInf = wifiMan.getConnectionInfo();
                    if (wifiInf != null)
                        mac = wifiInf.getMacAddress();
                }
            }

            ZLog.c(TAG, "getWifiMacAddress: " + mac);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return mac;
    }

    public static File getExternalStorageDir() {
        final File storage = Environment.getExternalStorageDirectory();
        return storage;
    }

    /**
     * Returns 0 when the package is not installed or any other exception occurs.
     */
    static int getVersionCode(Context context, String pkgName) {
        int result = 0;
        try {
            PackageManager pkgManager = context.getPackageManager();
            PackageInfo pkgInfo = pkgManager.getPackageInfo(pkgName, 0);
            result = pkgInfo.versionCode;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null when there is no primary IMEI or when no slot gives a different value. Slots
     * are tried from the highest down, first through getImei(int) and then, on API 21 and above,
     * through getDeviceId(int).
     */
    public static String getSecondImei(Context context) {
        try {
            String imei = getImei(context);
            if (TextUtils.isEmpty(imei)) {
                return null;
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            int simCount = getSimCount(tm);
            // The slot count is raised to at least 2, so a reported count of 0 or 1 still tries
            // slots 1 and then 0.
            simCount = Math.max(simCount, 2);
            for (int i = simCount - 1; i >= 0; i--) {
                String tmpImei = getImeiBySlot(tm, i);
                if (!TextUtils.isEmpty(tmpImei) && !imei.equals(tmpImei)) {
                    return tmpImei;
                }
            }
            if (Build.VERSION.SDK_INT >= 21) {
                for (int i = simCount - 1; i >= 0; i--) {
                    String tmpImei = (String) ReflectUtils.invokeMethod(tm, "getDeviceId",
                            null, new Class[]{int.class}, i);
                    if (!TextUtils.isEmpty(tmpImei) && !imei.equals(tmpImei)) {
                        return tmpImei;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getImeiBySlot(TelephonyManager tm, int slot) {
        return (String) ReflectUtils.invokeMethod(tm, "getImei",
                null, new Class[]{int.class}, slot);
    }

    private static int getSimCount(TelephonyManager tm) {
        // The Integer cast unboxes the reflective result, so a null result throws
        // NullPointerException, which getSecondImei's handler catches.
        int simCount = (Integer) ReflectUtils.invokeMethod(tm, "getSimCount", 0, null, (Object[]) null);
        ZLog.c(TAG, "getSimCount " + simCount);
        return simCount;
    }

    /**
     * 获取IMEI号
     */
    public static String getImei(Context context) {
        // Above SDK 19, getImei is called first by reflection, and an empty result falls back to
        // getDeviceId. A value equal to Build.SERIAL is discarded as null, and any throwable also
        // gives null.
        String imei = null;
        try {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT > 19) {
                try {
                    Method method = TelephonyManager.class.getMethod("getImei");
                    method.setAccessible(true);
                    imei = (String) method.invoke(tm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(imei)) {
                imei = tm.getDeviceId();
            }
            if (TextUtils.equals(imei, Build.SERIAL)) {
                imei = null;
            }
            return imei;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
