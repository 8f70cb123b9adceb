package app.fragment;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/**
 * Tests call log write access by inserting an entry and then removing it.
 */
class CallLogWriter implements PermissionTester {
    private ContentResolver resolver;

    CallLogWriter(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    @android.support.annotation.RequiresPermission(android.Manifest.permission.WRITE_CALL_LOG)
    public boolean test() throws Throwable {
        long id = -1;
        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            values.put(CallLog.Calls.NUMBER, "1");
            // Date and number are fixed placeholders; the cleanup removes the row by its id.
            values.put(CallLog.Calls.DATE, 20080808);
            values.put(CallLog.Calls.NEW, "0");
            id = ContentUris.parseId(resolver.insert(CallLog.Calls.CONTENT_URI, values));
            return id > 0;
        } finally {
            // Runs whether the insert succeeds or throws, deleting only the inserted entry.
            String where = CallLog.Calls._ID + "=?";
            resolver.delete(CallLog.Calls.CONTENT_URI,
                    where, new String[]{String.valueOf(id)});
        }
    }
}
