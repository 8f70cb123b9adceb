/*
 * Static helpers that fetch the scheduled executor TaskExecutor provides for a given Context. They
 * schedule a runnable on it once, with a fixed delay or at a fixed rate. Each returns the Future,
 * which the caller can use to cancel.
 */
package app.fragment;

import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ContextScheduler {

    public static Future<?> scheduleOnce(Context context, Runnable runnable, long delay,
                                         TimeUnit unit) {
        return TaskExecutor.getInstance().getScheduledExecutor(context).schedule(runnable, delay, unit);
    }

    public static Future<?> scheduleFixedDelay(Context context, Runnable runnable,
                                               long initialDelay, long delay, TimeUnit unit) {
        return TaskExecutor.getInstance().getScheduledExecutor(context).scheduleWithFixedDelay(runnable, initialDelay, delay,
                unit);
    }

    public static Future<?> scheduleFixedRate(Context context, Runnable runnable, long initialDelay,
                                              long period, TimeUnit unit) {
        return TaskExecutor.getInstance().getScheduledExecutor(context).scheduleAtFixedRate(runnable, initialDelay, period, unit);
    }

}
