package app.fragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The name of the weekday of a time, in the device's language.
 */
public class WeekdayFormatter {

    public static String formatWeekdays(long millis) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(millis);
    }
}
