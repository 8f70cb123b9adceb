/*
 * Static entry points that forward one-shot and periodic scheduling to the shared TaskExecutor.
 * Only the one-shot delay is converted to milliseconds here. The periodic variants pass the value
 * and unit through unchanged.
 */
package app.fragment;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class GlobalScheduler {

    public static Future<?> scheduleDelayed(Runnable runnable, long delay, TimeUnit unit) {
        // Example: a delay of 2 with SECONDS becomes 2000.
        return TaskExecutor.getInstance().scheduleDelayed(runnable, unit.toMillis(delay));
    }

    public static Future<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay,
                                                   long delay, TimeUnit unit) {
        return TaskExecutor.getInstance().scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }

    public static Future<?> scheduleAtFixedRate(Runnable runnable, long initialDelay, long period,
                                                TimeUnit unit) {
        return TaskExecutor.getInstance().scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

}
