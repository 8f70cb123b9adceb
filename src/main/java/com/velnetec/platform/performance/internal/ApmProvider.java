/*
 * Exposes three SQLite tables through a ContentProvider whose authority is the package name
 * followed by ".ApmProvider". onCreate maps the resource, net and power paths to the process,
 * net_usage and power tables. query, insert, update and delete match the URI, run the operation on
 * the mapped table and notify observers of that URI. Unmatched URIs give null or 0 without
 * touching the database. The helper creates the tables on first open, and the column constants
 * name their columns.
 */
package com.velnetec.platform.performance.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

public class ApmProvider extends ContentProvider {
    private static final String AUTHORITY_FORMAT = "%s.ApmProvider";

    public static final String CONTENT_SCHEME = "content://";

    /**
     * Cached on the first call; later calls return it unchanged, whatever Context they pass.
     */
    private static String authority;

    public static final String ANR_PATH = "anr";

    public static final String BLOCK_PATH = "block";

    public static final String CRASH_PATH = "crash";

    private static final int PROCESS_CODE = 1000;

    public static final String RESOURCE_PATH = "resource";

    public static final String PROCESS_TABLE = "process";

    private static final int NET_USAGE_CODE = 2000;

    public static final String NET_PATH = "net";

    public static final String NET_USAGE_TABLE = "net_usage";

    private static final int POWER_CODE = 3000;

    public static final String POWER_PATH = "power";

    public static final String POWER_TABLE = "power";

    private static final int DB_VERSION = 1;

    /**
     * For package a.b this yields a.b.ApmProvider.
     */
    public static String getAuthority(Context context) {
        if (authority != null) {
            return authority;
        }

        authority = String.format(AUTHORITY_FORMAT, context.getPackageName());
        return authority;
    }

    /**
     * A root code of -1 equals UriMatcher.NO_MATCH, so any path not added in onCreate matches as
     * NO_MATCH.
     */
    private final UriMatcher uriMatcher = new UriMatcher(-1);
    private DatabaseHelper dbHelper = null;

    @Override
    public boolean onCreate() {
        // Fills the static authority before the addURI calls below read it directly.
        getAuthority(getContext());

        uriMatcher.addURI(authority, RESOURCE_PATH, PROCESS_CODE);
        uriMatcher.addURI(authority, NET_PATH, NET_USAGE_CODE);
        uriMatcher.addURI(authority, POWER_PATH, POWER_CODE);
        // Only constructs the helper; the database file is opened, and created if new, on the
        // first getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext(), "zplatform_performance.db", null, DB_VERSION);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query(tableName(match), projection, selection, selectionArgs, null, null, sortOrder);
        if (cursor != null) {
            // Registers the cursor on the request URI, so insert, update and delete notifications
            // on the same URI let the cursor holder refresh.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId = db.insert(tableName(match), null, values);
        // SQLiteDatabase.insert returns -1 on failure, so a non-positive id yields null and no
        // notification. On success the id is appended; for example, row 5 inserted through .../net
        // gives .../net/5.
        if (rowId <= 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int today = db.delete(tableName(match), selection, selectionArgs);

        // Notifies when rows were removed, and also for a null selection, which targets the whole
        // table, even if the table was already empty.
        if (today != 0 || selection == null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return today;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int today = db.update(tableName(match), values, selection, selectionArgs);

        // Same rule as delete: an update with no selection notifies even when it changed nothing.
        if (today != 0 || selection == null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return today;
    }

    /**
     * Reached only with a matched code, so the callers above never receive the null return.
     */
    private String tableName(int uriMatch) {
        if (uriMatch == NET_USAGE_CODE) {
            return NET_USAGE_TABLE;
        } else if (uriMatch == PROCESS_CODE) {
            return PROCESS_TABLE;
        } else if (uriMatch == POWER_CODE) {
            return POWER_TABLE;
        }
        return null;
    }

    /**
     * Creates all three tables on first open; IF NOT EXISTS keeps each statement from failing when
     * the table is already present.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createNetUsageTable(db);
            createProcessTable(db);
            createPowerTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void createNetUsageTable(SQLiteDatabase db) {
            // Columns are the _id key and url as text, then type, count and ts as integers.
            final String createTableSql = "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER)";

            db.execSQL(String.format(Locale.US, createTableSql, NET_USAGE_TABLE, BaseColumns._ID, URL_COLUMN, TYPE_COLUMN, COUNT_COLUMN, NET_TS_COLUMN));
        }

        private void createProcessTable(SQLiteDatabase db) {
            final String createTableSql = "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)";

            db.execSQL(String.format(Locale.US, createTableSql, PROCESS_TABLE, BaseColumns._ID,
                    PROCESS_TS_COLUMN, MEMORY_COLUMN, FD_COLUMN, THREAD_COLUMN));
        }

        private void createPowerTable(SQLiteDatabase db) {
            // Thirteen integer columns follow _id, in the order of the constants passed below; the
            // number of placeholders must match that list.
            final String createTableSql = "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, "
                    + "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER,"
                    + "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, "
                    + "%s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER)";

            db.execSQL(String.format(Locale.US, createTableSql, POWER_TABLE, BaseColumns._ID,
                    POWER_TS_COLUMN, REAL_COLUMN, UPTIME_COLUMN, CPU_COLUMN,
                    GPS_COLUMN, SENSOR_COLUMN, WAKEUP_COLUMN, WIFI_COLUMN,
                    MOBILE_COLUMN, P_CPU_COLUMN, P_OTHER_COLUMN, MOBILE_DATA_COLUMN, WIFI_DATA_COLUMN));
        }
    }

    /**
     * The three timestamp constants all use "ts", which does not clash because each one belongs to
     * a different table.
     */
    public static final String URL_COLUMN = "url";
    public static final String TYPE_COLUMN = "type";
    public static final String COUNT_COLUMN = "count";
    public static final String NET_TS_COLUMN = "ts";

    public static final String PROCESS_TS_COLUMN = "ts";
    public static final String MEMORY_COLUMN = "memory";
    public static final String FD_COLUMN = "fd";
    public static final String THREAD_COLUMN = "thread";

    public static final String POWER_TS_COLUMN = "ts";
    public static final String REAL_COLUMN = "real";
    public static final String UPTIME_COLUMN = "uptime";
    public static final String CPU_COLUMN = "cpu";
    public static final String GPS_COLUMN = "gps";
    public static final String SENSOR_COLUMN = "sensor";
    public static final String WAKEUP_COLUMN = "wakeup";
    public static final String WIFI_COLUMN = "wifi";
    public static final String MOBILE_COLUMN = "mobile";
    public static final String P_CPU_COLUMN = "p_cpu";
    public static final String P_OTHER_COLUMN = "p_other";
    public static final String MOBILE_DATA_COLUMN = "mobile_data";
    public static final String WIFI_DATA_COLUMN = "wifi_data";
}
