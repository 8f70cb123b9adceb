package app.fragment;

import com.velnetec.platform.log.ZLog;

/**
 * Remembers when an unlock of a given type was last confirmed on the lock screen.
 */
public class UnlockRecord {
    private static final String TAG = "UnlockRecord";
    private static final String KEY_PREFIX = "k_unlock_at_";

    public static void save(String type, long millis) {
        MmkvStores.uiProcess().encode(KEY_PREFIX + type, millis);
        ZLog.c(TAG, "save " + type + " " + millis);
    }
}
