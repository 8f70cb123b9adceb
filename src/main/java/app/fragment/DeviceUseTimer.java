package app.fragment;

/**
 * Today's screen-on time, counted between start (screen on) and stop (screen off). The day's
 * first start and the time before the running session are kept in AppMarkStore, so the count
 * survives a restart of the store process.
 */
public class DeviceUseTimer {
    /** Start of the running session, or 0 while the screen is off. */
    private long sessionStart;

    public synchronized void start() {
        if (sessionStart == 0) {
            rollDay();
            sessionStart = Clock.now();
        }
    }

    public synchronized void stop() {
        if (sessionStart != 0) {
            AppMarkStore.setUseTime(usedMillis());
            sessionStart = 0;
        }
    }

    public synchronized long getUseTimeSeconds() {
        return usedMillis() / 1000;
    }

    private long usedMillis() {
        rollDay();
        long used = AppMarkStore.getUseTime();
        return sessionStart == 0 ? used : used + Clock.now() - sessionStart;
    }

    /** A new day starts from zero; a session running over midnight counts from midnight. */
    private void rollDay() {
        if (!Clock.isToday(AppMarkStore.getFirstUseTime())) {
            long now = Clock.now();
            AppMarkStore.setFirstUseTime(now);
            AppMarkStore.setUseTime(0);
            if (sessionStart != 0) {
                sessionStart = Math.max(sessionStart, Clock.startOfDay(now));
            }
        }
    }
}
