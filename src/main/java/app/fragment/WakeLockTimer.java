package app.fragment;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held for a given time; a new acquire replaces the remaining time.
 */
public class WakeLockTimer {

    private static final String TAG = "ZPush:WakeLockTimer";

    private final PowerManager.WakeLock wakeLock;

    public WakeLockTimer(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.setReferenceCounted(false);
    }

    public void acquire(long ms) {
        wakeLock.acquire(ms);
    }

    public void release() {
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
