package app.fragment;

import com.gardatia.cloudphone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One row of the notification record list.
 */
public class NotifyItem {

    public final String title;
    public final long time;
    public final int type;

    public NotifyItem(String title, long time, int type) {
        this.title = title;
        this.time = time;
        this.type = type;
    }

    public boolean isLocation() {
        return type == NotifyHelper.TYPE_LOCATION;
    }

    /** The time as the notification list shows it. */
    public String getTime() {
        return new SimpleDateFormat(DialogUtil.getString(R.string.notify_data_format),
                Locale.getDefault()).format(time);
    }
}
