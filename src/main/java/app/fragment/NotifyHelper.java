/*
 * Writes notification records into the app's content provider and turns provider rows back into
 * NotifyItem objects. insert stores a title, a type and the current Clock time under the same
 * column names that fromCursor reads, so those names must match in both places. The localized
 * title and content strings are loaded once, when the class initializes.
 */
package app.fragment;

import android.content.ContentValues;
import android.database.Cursor;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.platform.log.ZLog;

public class NotifyHelper {
    private static final String TAG = "NotifyHelp";

    public static final String LOCATION_TITLE = DialogUtil.getString(R.string.location_title);
    public static final String LOCATION_CONTENT = DialogUtil.getString(R.string.location_content);
    public static final String SCREEN_TITLE = DialogUtil.getString(R.string.screen_title);
    public static final String SCREEN_CONTENT = DialogUtil.getString(R.string.screen_content);
    /**
     * Type codes that insert stores in the notify_type column.
     */
    public static final int TYPE_LOCATION = 1;
    public static final int TYPE_SCREEN = 2;
    private static final int TIMEOUT_MS = 5000;

    public static void insert(String title, int type) {
        ContentValues values = new ContentValues();
        long now = Clock.now();
        values.put("notify_time", now);
        values.put("notify_title", title);
        values.put("notify_type", type);
        try {
            // A provider failure is logged and the record is dropped; the caller gets no signal.
            DeviceInfo.getContext().getContentResolver().insert(EduClientProvider.NOTIFY_URI, values);
        } catch (Exception e) {
            ZLog.e(TAG, e.toString());
        }
    }

    public static void readRecent() {
        Cursor cursor = null;
        try {
            cursor = DeviceInfo.getContext().getContentResolver().query(
                    EduClientProvider.NOTIFY_URI,
                    new String[]{"notify_time",
                            "notify_title"},
                    null, null,
                    "_id DESC limit  0,20 ");
            if (cursor != null)
                cursor.moveToNext();
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * The cursor must already sit on a row and must include notify_title, notify_time and
     * notify_type. getColumnIndex returns -1 for a missing column.
     */
    public static NotifyItem fromCursor(Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("notify_title"));
        long time = cursor.getLong(cursor.getColumnIndex("notify_time"));
        int type = cursor.getInt(cursor.getColumnIndex("notify_type"));
        NotifyItem notifyItem = new NotifyItem(title, time, type);
        return notifyItem;
    }
}
