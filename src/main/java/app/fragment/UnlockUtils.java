package app.fragment;

import android.graphics.Bitmap;

import com.velnetec.edu.mate.qrcode.QRBitmapUtils;
import com.velnetec.platform.log.ZLog;

import java.security.SecureRandom;

/**
 * Unlock codes: the device QR is the plain URL of the parent's approval page with a fresh
 * one-time code; the parent's answer (by push or typed in) unlocks a key ("devices" or a package)
 * for a number of minutes.
 */
public class UnlockUtils {
    private static final String TAG = "UnlockUtils";
    private static final int QR_SIZE = 400;
    private static final String UNLOCK_URL = "http://kid.appvendor.example/halo/mandev/";
    private static final String AUDIT_URL = "http://kid.appvendor.example/halo/audit/";
    private static final String UNLOCK_TIME_SUFFIX = "_unlockTime";
    /** Used when the answer names no duration, as a typed code does. */
    private static final long DEFAULT_UNLOCK_MINUTES = 30;

    /**
     * The page where the parent allows the package on this device; the code is that plain URL, under
     * the host that the bound parent's scanner (AppRecordsFragment) takes.
     */
    public static Bitmap createAuditQrCode(String pkg) {
        return QRBitmapUtils.createQrBitmap(AUDIT_URL + UserConfigStore.getUeid() + "/" + pkg, QR_SIZE);
    }

    public static Bitmap createDeviceQrCode() {
        int code = 100000 + new SecureRandom().nextInt(900000);
        UserConfigStore.setUnlockPwd(code);
        return QRBitmapUtils.createQrBitmap(UNLOCK_URL + UserConfigStore.getUeid() + "/" + code, QR_SIZE);
    }

    /**
     * True when code is the one the current device QR carries; key is then unlocked for minutes
     * (or the default when 0) and the code is used up.
     */
    public static boolean tryUnlock(int code, int minutes, String key) {
        int expected = UserConfigStore.getUnlockPwd();
        if (expected == 0 || code != expected) {
            ZLog.c(TAG, "wrong code for " + key);
            return false;
        }
        UserConfigStore.clearUnlockPwd();
        UserConfigStore.setUnlockDuration(key, minutes > 0 ? minutes : DEFAULT_UNLOCK_MINUTES);
        UserConfigStore.setLong(key + UNLOCK_TIME_SUFFIX, Clock.now());
        return true;
    }

    public static boolean isWithinValidity(String key) {
        long since = UserConfigStore.getLong(key + UNLOCK_TIME_SUFFIX);
        long now = Clock.now();
        return since > 0 && now >= since && now - since < UserConfigStore.getUnlockDuration(key);
    }
}
