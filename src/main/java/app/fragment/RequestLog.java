package app.fragment;

import com.velnetec.platform.log.ZLog;

import java.util.Locale;

/**
 * Logs request problems through ZLog.
 */
public class RequestLog {
    private static final String TAG = "RequestLog";

    public static void log(String format, Object... args) {
        ZLog.e(TAG, String.format(Locale.US, format, args));
    }
}
