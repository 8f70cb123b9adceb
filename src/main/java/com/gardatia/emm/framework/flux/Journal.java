/*
 * Persists store lifecycle data in a SQLite table, one row per record, with an auto-assigned _id,
 * a class name, an integer state and an optional text data column. Two kinds of rows share the
 * table: saveAll appends one row per store, and saveState keeps a single row for the LifeCycle
 * with its serialised callback. restoreState reads that LifeCycle row back into the LifeCycle's
 * fields. restoreStates walks every row, cleans the matching live stores and deletes the rows. The
 * open helper is created lazily, so no database is touched until a method needs it.
 */
package com.gardatia.emm.framework.flux;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.fragment.DatabaseUtils;
import app.fragment.DeviceInfo;
import app.fragment.IoUtils;
import app.fragment.LazyHolder;

/**
 * Persists store states to a sqlite database.
 */
class Journal {
    private static final String TAG = "flux";
    private static final String DB_NAME = "flux_journal.db";
    private static final int DB_VERSION = 2;
    private static final String TABLE_STORE = "store";
    /**
     * These short column names are the on-disk schema; renaming them would orphan existing
     * databases.
     */
    private static final String KEY_CLASS = "cn";
    private static final String KEY_STATE = "ss";
    private static final String KEY_DATA = "dd";
    private LazyHolder<JournalHelper> helper = new LazyHolder() {
        @Override
        protected Object create() {
            return newHelper();
        }

        protected JournalHelper newHelper() {
            return new JournalHelper(DeviceInfo.getContext(), DB_NAME, null, DB_VERSION);
        }
    };
    private final StoreManager storeManager;
    /**
     * restoreState checks this file so that it does not create a database only to read it.
     */
    private File databaseFile;

    Journal(StoreManager storeManager) {
        this.storeManager = storeManager;
        databaseFile = DeviceInfo.getContext().getDatabasePath(DB_NAME);
    }

    /**
     * All inserts share one transaction: any exception is logged, nothing is committed and false
     * is returned. Each call appends rows, so the same class can gain several rows over time.
     */
    public boolean saveAll(List<FluxStore> stores) {
        SQLiteDatabase db = helper.get().getWritableDatabase();
        db.beginTransaction();
        try {
            for (FluxStore store : stores) {
                ContentValues values = new ContentValues();
                values.put(KEY_CLASS, store.getClass().getName());
                // The value is the store's StoreManager lifecycle constant, from 0 (destroyed) to
                // 2 (prepared).
                values.put(KEY_STATE, store.state);
                db.insert(TABLE_STORE, null, values);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            ZLog.e(TAG, e.getMessage());
        } finally {
            // If ending the transaction itself fails, the connection is closed.
            try {
                db.endTransaction();
            } catch (Throwable e) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Earlier LifeCycle rows are removed first, so one LifeCycle row remains afterwards. Store
     * records saved earlier are kept. The delete and the insert are not in one transaction.
     */
    void saveState(LifeCycle lifeCycle, int state, Object callback) {
        SQLiteDatabase db = helper.get().getWritableDatabase();
        db.delete(TABLE_STORE, KEY_CLASS + "=?", new String[]{lifeCycle.getClass().getName()});
        ContentValues values = new ContentValues();
        values.put(KEY_CLASS, lifeCycle.getClass().getName());
        values.put(KEY_STATE, state);
        // Without a callback, the data column stays null, and restoreState later sets context2 to
        // null.
        if (callback != null) {
            values.put(KEY_DATA, LifeCycle.getLifeCallback().serialize(callback));
        }
        db.insert(TABLE_STORE, null, values);
    }

    /**
     * Only the oldest LifeCycle row, by _id, is read. If the file is missing or no row exists,
     * state2 and context2 are left as they were.
     */
    void restoreState(LifeCycle lifeCycle) {
        if (!databaseFile.exists()) {
            return;
        }
        SQLiteDatabase db = helper.get().getWritableDatabase();
        Cursor cursor = db.query(TABLE_STORE, null, KEY_CLASS + "=?", new String[]{lifeCycle.getClass().getName()}, null, null, "_id ASC");
        try {
            if (cursor != null && cursor.moveToNext()) {
                lifeCycle.state2 = cursor.getInt(cursor.getColumnIndex(KEY_STATE));
                String cState = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                if (!TextUtils.isEmpty(cState)) {
                    //TODO: deserialize may case exception
                    lifeCycle.context2 = LifeCycle.getLifeCallback().deserialize(cState);
                } else {
                    lifeCycle.context2 = null;
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
    }

    /**
     * Returns true only when every delete runs. A failure while ending the transaction is ignored.
     */
    public boolean deleteAll(List<FluxStore> stores) {
        SQLiteDatabase db = helper.get().getWritableDatabase();
        db.beginTransaction();
        try {
            for (FluxStore store : stores) {
                db.delete(TABLE_STORE, KEY_CLASS + "=?", new String[]{store.getClass().getName()});
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                db.endTransaction();
            } catch (Throwable t) {
            }
        }
        return false;
    }

    /**
     * Cleans every store recorded in the journal and removes its record.
     *
     * @return number of records found
     */
    int restoreStates() {
        // The count covers every row read, including the LifeCycle row and rows whose class cannot
        // be loaded. For example, rows for store A, LifeCycle and an unloadable name give a count
        // of 3: only A is cleaned, all three class names are deleted, and names lists A and
        // LifeCycle.
        int count = 0;
        List<String> names = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.get().getWritableDatabase();
            cursor = db.query(TABLE_STORE, null, null, null, null, null, "_id ASC");
            if (cursor == null || cursor.getCount() == 0) {
                return 0;
            }
            count = cursor.getCount();
            while (cursor.moveToNext()) {
                String clazz = null;
                try {
                    clazz = cursor.getString(cursor.getColumnIndex(KEY_CLASS));
                    Class<? extends FluxStore> storeClazz = (Class<? extends FluxStore>) Class.forName(clazz);
                    names.add(storeClazz.getSimpleName());
                    // the LifeCycle record is only removed, not cleaned
                    if (storeClazz == LifeCycle.class) {
                        continue;
                    }
                    // A class that is not currently registered yields null and is not cleaned, but
                    // its rows are still deleted.
                    FluxStore store = storeManager.getStore(storeClazz);
                    if (store != null) {
                        store.performClean();
                    }
                } catch (Throwable e) {
                    ZLog.e(TAG, e.getMessage());
                } finally {
                    // Rows are removed whether or not cleaning succeeded, so a failed clean is not
                    // retried on a later call.
                    if (!TextUtils.isEmpty(clazz)) {
                        db.delete(TABLE_STORE, KEY_CLASS + "=?", new String[]{clazz});
                    }
                }
            }
        } finally {
            IoUtils.closeQuietly(cursor);
        }
        ZLog.c(TAG, "restoreStoreState:" + names);
        return count;
    }

    private static class JournalHelper extends SQLiteOpenHelper {

        JournalHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        private void createTable(SQLiteDatabase db) {
            // The _id column is an INTEGER PRIMARY KEY, so SQLite assigns it increasing values;
            // the "_id ASC" queries rely on this to read rows in insertion order.
            db.execSQL(String.format(Locale.US, "CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER, %s TEXT)", TABLE_STORE, BaseColumns._ID, KEY_CLASS, KEY_STATE, KEY_DATA));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only an upgrade from version 1 needs the data column; databases created at version 2
            // get it in createTable.
            if (oldVersion == 1) {
                addColumn(db, TABLE_STORE, KEY_DATA, "TEXT");
            }
        }

        private static void addColumn(SQLiteDatabase db, String table, String newColumn, String type) {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + newColumn + " " + type);
        }
    }

    /**
     * This method is static so it can run without a Journal. Failures are ignored.
     */
    public static void deleteDatabase() {
        try {
            DatabaseUtils.deleteDatabaseFiles(DeviceInfo.getContext().getDatabasePath(DB_NAME));
        } catch (Throwable ignored) {
        }
    }
}
