package app.fragment;

/**
 * The time helpers some screens call under this name; they read {@link Clock}.
 */
public class TimeUtils {

    public static long currentTimeMillis() {
        return Clock.now();
    }

    public static long getCurrentTime() {
        return Clock.now();
    }

    public static boolean isToday(long millis) {
        return Clock.isToday(millis);
    }
}
