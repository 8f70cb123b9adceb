package app.fragment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The app's wall-clock time and the day bounds built on it.
 */
public class Clock {

    public static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
    /** How long after the last kid/upgrade query the app asks again. */
    public static final long INTERVAL_MS = DAY_MILLIS;
    /** How long an optional upgrade stays quiet after it was last offered. */
    public static final long CHECK_INTERVAL = DAY_MILLIS;

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long getNow() {
        return now();
    }

    public static long currentMillis() {
        return now();
    }

    /** The start of the current minute, from which per-minute timers count. */
    public static long startTime() {
        long now = now();
        return now - now % TimeUnit.MINUTES.toMillis(1);
    }

    public static long offset() {
        return startTime();
    }

    public static boolean isToday(long millis) {
        return startOfDay(millis) == startOfToday();
    }

    public static long startOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The last millisecond of the day that holds millis. */
    public static long endOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startOfDay(millis));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis() - 1;
    }

    public static long startOfToday() {
        return startOfDay(now());
    }

    public static long endOfToday() {
        return endOfDay(now());
    }

    public static long todayAt(int hour, int minute) {
        return startOfToday() + TimeUnit.HOURS.toMillis(hour) + TimeUnit.MINUTES.toMillis(minute);
    }
}
