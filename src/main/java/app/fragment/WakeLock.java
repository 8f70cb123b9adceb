package app.fragment;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the CPU awake for a while (a partial wake lock with a timeout; needs WAKE_LOCK).
 */
public class WakeLock {

    private static final String TAG = "WakeLock";

    private final PowerManager.WakeLock lock;

    public WakeLock(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "edu:" + TAG);
        lock.setReferenceCounted(false);
    }

    /** Held for timeoutMs from now, or until release. */
    public void acquire(long timeoutMs) {
        lock.acquire(timeoutMs);
    }

    public void release() {
        if (lock.isHeld()) {
            lock.release();
        }
    }
}
