/*
 * Content provider that stores notification records in a single notify table in extend.db. It also
 * forwards call() methods whose names start with "store" to IpcDispatcher. For query, insert and
 * update, URI_MATCHER turns the URI into a code, and getTableName turns that code into a table. An
 * unknown URI yields null or 0, but in delete it clears every table. The *Internal methods and
 * notifyChange override hooks of BaseDbProvider, which also gets its database helper from
 * createOpenHelper.
 */
package com.velnetec.edu.mate.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.IpcDispatcher;
import com.velnetec.platform.log.ZLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.fragment.DeviceInfo;
import app.fragment.BaseDbProvider;

public class EduClientProvider extends BaseDbProvider {

    private static final String TAG = "EduClientProvider";

    public static final String AUTHORITY = "com.velnetec.edu.mate.provider";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * match() returns this for any unregistered URI, including DUMP_URI, because "dump" is never
     * added to the matcher.
     */
    private static final int NO_MATCH_CODE = -1;

    private static final UriMatcher URI_MATCHER = new UriMatcher(NO_MATCH_CODE);

    private static final String DUMP_PATH = "dump";

    private static final String NOTIFY_PATH = "notify";


    /**
     * Codes are multiples of 1000, and the thousands digit picks the table: 1000 maps to
     * TABLE_NAMES[0].
     */
    private static final int NOTIFY_CODE = 1000;


    public static final Uri DUMP_URI = Uri.withAppendedPath(CONTENT_URI, DUMP_PATH);

    public static final Uri NOTIFY_URI = Uri.withAppendedPath(CONTENT_URI, NOTIFY_PATH);


    /**
     * The order must follow the codes, because getTableName indexes this array by code / 1000 - 1.
     */
    private static final String[] TABLE_NAMES = {
            "notify"
    };


    static {
        URI_MATCHER.addURI(AUTHORITY, NOTIFY_PATH, NOTIFY_CODE);
    }



    private static String getTableName(int code) {
        // Example: 1000 gives 1 - 1 = 0, "notify". 2000 gives 1, which is out of range, so the
        // result is null. NO_MATCH_CODE gives -1 / 1000 = 0 under integer division, then -1, also
        // null.
        int index = code / 1000 - 1;
        if (index >= 0 && index < TABLE_NAMES.length) {
            return TABLE_NAMES[index];
        }
        return null;
    }

    private static void createTables(SQLiteDatabase db) {
        // IF NOT EXISTS makes a repeated call leave an existing table and its rows untouched.
        db.execSQL("CREATE TABLE IF NOT EXISTS notify(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "notify_time TEXT," +
                "notify_type INTEGER," +
                "notify_title TEXT" +
                ");");
    }


    @Override
    public boolean onCreate() {
        // Tells the Flux framework the provider exists, then lets the base class decide the
        // returned result.
        Flux.onProviderCreated();
        return super.onCreate();
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String tableName = null;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case NOTIFY_CODE: {
                tableName = getTableName(code);
                break;
            }
        }

        // An unknown URI yields null rather than an empty cursor.
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }

        Cursor cursor = null;
        try {
            // Errors such as an unknown column or a malformed selection are swallowed, and the
            // result is null.
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return cursor;
    }

    @Override
    protected SQLiteOpenHelper createOpenHelper(Context context) {
        return new ExtendDatabaseHelper(context);
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    protected Uri insertInternal(Uri uri, ContentValues values) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase db = openHelper.getWritableDatabase();

        String tableName = null;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case NOTIFY_CODE: {
                tableName = getTableName(code);
                break;
            }
        }

        // db.insert also returns -1 on failure, so one positive check covers both an unknown table
        // and a failed insert.
        long id = -1;
        if (!TextUtils.isEmpty(tableName)) {
            try {
                id = db.insert(tableName, null, values);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        Uri url = null;
        if (0 < id) {
            url = ContentUris.withAppendedId(uri, id);
        }

        return url;
    }

    @Override
    protected int updateInternal(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase db = openHelper.getWritableDatabase();

        String tableName = null;
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case NOTIFY_CODE: {
                tableName = getTableName(code);
                break;
            }
        }

        int affectedRows = 0;
        if (!TextUtils.isEmpty(tableName)) {
            try {
                affectedRows = db.update(tableName, values, selection, selectionArgs);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return affectedRows;
    }

    @Override
    protected int deleteInternal(Uri uri, String selection, String[] selectionArgs) {
        SQLiteOpenHelper openHelper = getOpenHelper();
        SQLiteDatabase db = openHelper.getWritableDatabase();

        // Stays empty for any other code, though the matcher here only yields NO_MATCH_CODE or
        // NOTIFY_CODE.
        List<String> tableNames = Collections.emptyList();
        int code = URI_MATCHER.match(uri);
        switch (code) {
            case NO_MATCH_CODE: {
                // An unmatched URI, such as DUMP_URI, deletes from every table listed in
                // TABLE_NAMES.
                tableNames = Arrays.asList(TABLE_NAMES);
                break;
            }

            case NOTIFY_CODE: {
                tableNames = Collections.singletonList(
                        getTableName(code)
                );
                break;
            }
        }

        int affectedRows = 0;
        if (null == selection) {
            // A where clause of "1" matches every row, and SQLiteDatabase.delete then reports how
            // many rows it removed.
            selection = "1";
        }
        for (String tableName : tableNames) {
            try {
                // Counts are summed across tables. A table that throws adds nothing, but later
                // tables are still processed.
                affectedRows += db.delete(tableName, selection, selectionArgs);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return affectedRows;
    }

    @Override
    protected void notifyChange(List<Uri> uris) {
        ContentResolver contentResolver = DeviceInfo.getContext().getContentResolver();
        for (Uri uri : uris) {
            // A null observer means every registered observer of each URI is notified.
            contentResolver.notifyChange(uri, null);
        }
    }

    @Override
    public Bundle call(@NonNull String method, @NonNull String arg, @NonNull Bundle extras) {
        // Routing depends only on the method-name prefix; arg and extras pass through unchanged.
        if (method.startsWith("store")) {
            return IpcDispatcher.dispatch(method, arg, extras);
        } else {
            return super.call(method, arg, extras);
        }
    }

    private static class ExtendDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Kept in its own database file, separate from any database the base class may open.
         */
        private static final String DATABASE_NAME = "extend.db";

        private static final int DATABASE_VERSION = 1;

        public ExtendDatabaseHelper(@Nullable Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Creation is run as an upgrade from version 0, so new installs and upgrades share one
            // path.
            onUpgrade(db, 0, DATABASE_VERSION);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            ZLog.c(TAG, "oldVersion:" + oldVersion + " newVersion: " + newVersion);
            // Tables are created only when starting from an empty database, so a change to
            // DATABASE_VERSION alone creates nothing new.
            if (0 == oldVersion) {
                createTables(db);
            }
        }
    }

}
