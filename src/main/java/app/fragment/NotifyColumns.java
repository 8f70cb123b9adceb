/*
 * Column names for a notification table, plus the _id and _count names inherited from BaseColumns.
 */
package app.fragment;

import android.provider.BaseColumns;

public class NotifyColumns implements BaseColumns {

    public static final String NOTIFY_TIME = "notify_time";

    public static final String NOTIFY_TYPE = "notify_type";

    public static final String NOTIFY_TITLE = "notify_title";
}
