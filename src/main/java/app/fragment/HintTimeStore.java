package app.fragment;

/**
 * When the countdown hint was last confirmed, per package and for the whole device ("devices"),
 * so the stores do not repeat it within their interval. Kept in the multi-process app-control
 * MMKV: the hint is confirmed on the screens and read by the stores.
 */
public class HintTimeStore {
    private static final String KEY_PREFIX = "k_hint_";
    private static final String DEVICES = "devices";

    public static void setHintTime(String key, long time) {
        MmkvStores.appControl().encode(KEY_PREFIX + key, time);
    }

    public static long getAppHintTime(String pkg) {
        return MmkvStores.appControl().decodeLong(KEY_PREFIX + pkg);
    }

    public static long getDeviceHintTime() {
        return getAppHintTime(DEVICES);
    }

    /** The app-control MMKV holds the hint times only. */
    public static void clearHintTimes() {
        MmkvStores.appControl().clearAll();
    }
}
