package app.fragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the notification history: its title, time (millis) and type (NotifyHelper.TYPE_*).
 */
public class NotifyItem {

    public final String title;
    private final long time;
    private final int type;

    public NotifyItem(String title, long time, int type) {
        this.title = title;
        this.time = time;
        this.type = type;
    }

    public boolean isLocation() {
        return type == NotifyHelper.TYPE_LOCATION;
    }

    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time));
    }
}
