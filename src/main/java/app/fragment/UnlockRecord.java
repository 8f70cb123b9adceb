package app.fragment;

import com.velnetec.platform.log.ZLog;

/**
 * Remembers when an unlock of a given type was last confirmed on the lock screen.
 */
public class UnlockRecord {
    private static final String TAG = "UnlockRecord";

    public static void save(String type, long millis) {
        // The stores read it back to hold the next countdown hint for this type.
        HintTimeStore.setHintTime(type, millis);
        ZLog.c(TAG, "save " + type + " " + millis);
    }
}
