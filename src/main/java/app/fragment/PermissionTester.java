package app.fragment;

import android.database.Cursor;

/**
 * Probes one permission by doing what it guards; test() throws or returns false when denied.
 */
interface PermissionTester {
    boolean test() throws Throwable;

    class CursorAccess {
        static void read(Cursor cursor) {
            cursor.getCount();
            cursor.moveToFirst();
        }
    }
}
