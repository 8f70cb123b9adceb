/*
 * Checks calendar read access by querying the calendars provider for the id and name columns and
 * reading the returned cursor through PermissionTester.CursorAccess.read.
 */
package app.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

class CalendarReader implements PermissionTester {
    private ContentResolver resolver;

    CalendarReader(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    @android.support.annotation.RequiresApi(14)
    @android.support.annotation.RequiresPermission(android.Manifest.permission.READ_CALENDAR)
    public boolean test() throws Throwable {
        String[] calendarColumns = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME};
        Cursor calendarCursor = resolver.query(CalendarContract.Calendars.CONTENT_URI, calendarColumns, null, null, null);
        // A null cursor gives false. Otherwise the cursor is read and then closed in the finally
        // block, even if reading throws. Exceptions from query or read reach the caller.
        if (calendarCursor != null) {
            try {
                PermissionTester.CursorAccess.read(calendarCursor);
            } finally {
                calendarCursor.close();
            }
            return true;
        } else {
            return false;
        }
    }
}
