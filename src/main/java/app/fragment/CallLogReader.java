/*
 * Checks call log read access by querying the calls provider for id, number and type, then reading
 * the cursor through PermissionTester.CursorAccess.read.
 */
package app.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

class CallLogReader implements PermissionTester {
    private ContentResolver resolver;

    CallLogReader(Context context) {
        resolver = context.getContentResolver();
    }

    @Override
    @android.support.annotation.RequiresPermission(android.Manifest.permission.READ_CALL_LOG)
    public boolean test() throws Throwable {
        String[] callLogColumns = new String[]{CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE};
        Cursor callLogCursor = resolver.query(CallLog.Calls.CONTENT_URI, callLogColumns, null, null, null);
        // A null cursor gives false. The finally block closes the cursor even when reading throws,
        // and any such exception reaches the caller.
        if (callLogCursor != null) {
            try {
                PermissionTester.CursorAccess.read(callLogCursor);
            } finally {
                callLogCursor.close();
            }
            return true;
        } else {
            return false;
        }
    }
}
