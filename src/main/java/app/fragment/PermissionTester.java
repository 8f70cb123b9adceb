package app.fragment;

import android.database.Cursor;

/**
 * Probes one permission by doing what it guards; test() throws or returns false when that is
 * refused.
 */
interface PermissionTester {

    boolean test() throws Throwable;

    class CursorAccess {
        /** Reads every cell, so a provider that guards its rows throws here. */
        static void read(Cursor cursor) {
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    cursor.getString(i);
                }
            }
        }
    }
}
