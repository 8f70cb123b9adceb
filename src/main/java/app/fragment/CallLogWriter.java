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
        try {
            ContentValues values = new ContentValues();
            values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
            values.put(CallLog.Calls.NUMBER, "1");
            // Date and number are fixed placeholders so the cleanup can find the row by number
            // "1".
            values.put(CallLog.Calls.DATE, 20080808);
            values.put(CallLog.Calls.NEW, "0");
            return ContentUris.parseId(resolver.insert(CallLog.Calls.CONTENT_URI, values)) > 0;
        } finally {
            // Runs whether the insert succeeds or throws, deleting every entry with number "1",
            // not only the inserted one.
            String where = CallLog.Calls.NUMBER + "=?";
            resolver.delete(CallLog.Calls.CONTENT_URI,
                    where, new String[]{"1"});
        }
    }
}
