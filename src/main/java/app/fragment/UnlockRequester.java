package app.fragment;

import com.velnetec.platform.log.ZLog;

/**
 * The child confirmed a countdown hint ("I know"): the time is kept for the key ("devices" or a
 * package) so the stores hold the next hint back for their interval.
 */
public class UnlockRequester {
    private static final String TAG = "UnlockRequester";

    public static void sendRequest(String key, long time) {
        ZLog.c(TAG, "hint confirmed " + key);
        HintTimeStore.setHintTime(key, time);
    }
}
