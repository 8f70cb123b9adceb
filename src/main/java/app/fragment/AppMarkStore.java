/*
 * Keeps a few daemon-side markers in the MMKV instance returned by MmkvStores.daemonProcess():
 * three timestamps, a socket server string, an upload flag, a preloaded app string and a menu
 * flag. Every write runs the same lock, encode, commit, unlock sequence and returns the commit
 * result, while reads decode directly without locking. A missing key reads back as the MMKV
 * default: 0 for longs, false for booleans and null for strings. Callers therefore cannot tell
 * "never set" apart from a stored zero or false.
 */
package app.fragment;

import com.tencent.mmkv.MMKV;

public class AppMarkStore {
    private static final String lastMarkTimeKey     = "app_mark_last_time";

    private static final String firstUseTimeKey     = "d_d_first_time";
    private static final String useTimeKey          = "d_d_use_time";

    private static final String wsServerKey         = "ws_server";

    private static final String initUploadKey       = "init_upload";

    private static final String preloadedAppKey     = "preloaded_app";

    private static final String limitMenuKey        = "k_limit_menu";

    /**
     * Wipes every key in the daemon store, not only the ones named here.
     */
    public static void clearAppMarks() {
        MmkvStores.daemonProcess().clearAll();
    }

    /**
     * Shared write path for strings; the lock spans both the encode and the commit so another
     * writer on the same store can't slip a change in between.
     */
    private static boolean saveString(String key, String value) {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    private static boolean saveBoolean(String key, boolean value) {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(key, value);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static boolean setAppMarkTime(long time) {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(lastMarkTimeKey, time);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    /**
     * Returns 0 until setAppMarkTime has committed a value.
     */
    public static long getAppMarkTime() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeLong(lastMarkTimeKey);
    }

    public static boolean setFirstUseTime(long time) {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(firstUseTimeKey, time);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static long getFirstUseTime() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeLong(firstUseTimeKey);
    }

    public static boolean setUseTime(long time) {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(useTimeKey, time);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static long getUseTime() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeLong(useTimeKey);
    }

    public static boolean setWsServer(String value) {
        return saveString(wsServerKey, value);
    }

    public static String getWsServer() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeString(wsServerKey);
    }

    /**
     * Only ever writes true; apart from clearAppMarks, nothing in this class sets the flag back to
     * false.
     */
    public static boolean markInitUpload() {
        MMKV store = MmkvStores.daemonProcess();
        store.lock();
        store.encode(initUploadKey, true);
        boolean committed = store.commit();
        store.unlock();
        return committed;
    }

    public static boolean isInitUpload() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeBool(initUploadKey);
    }

    public static boolean setPreloadedApp(String value) {
        return saveString(preloadedAppKey, value);
    }

    public static String getPreloadedApp() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeString(preloadedAppKey);
    }

    public static boolean setLimitMenu(boolean flag) {
        return saveBoolean(limitMenuKey, flag);
    }

    /**
     * Reads false both after setLimitMenu(false) and when the flag was never stored.
     */
    public static boolean isLimitMenu() {
        MMKV store = MmkvStores.daemonProcess();
        return store.decodeBool(limitMenuKey);
    }
}
