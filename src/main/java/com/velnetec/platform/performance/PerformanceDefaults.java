/*
 * Holds shared tuning constants, all in milliseconds except the counts. In the shown code, the
 * ten-second ANR timeout is the fallback for non-positive timeouts, the thirty-minute period backs
 * setPowerLimits, and the skip count pauses ANR sampling while a debugger is attached.
 */
package com.velnetec.platform.performance;

import java.util.concurrent.TimeUnit;

public class PerformanceDefaults {
    public static final int DEFAULT_MONITOR_INTERVAL_MS = 2000;
    public static final int DEFAULT_SAMPLE_INTERVAL_MS = 2000;
    public static final int DEFAULT_OFFSET = 0;
    public static final int UNSET_VALUE = -1;
    public static final int DEBUGGER_SKIP_COUNT = 10;
    public static final long DEFAULT_REPORT_PERIOD_MS = TimeUnit.MINUTES
            .toMillis(5L);
    public static final long DEFAULT_ANR_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10L);
    public static final long DEFAULT_POWER_PERIOD_MS = TimeUnit.MINUTES.toMillis(30L);

}
