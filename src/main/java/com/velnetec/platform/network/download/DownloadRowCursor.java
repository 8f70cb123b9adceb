/*
 * Supplies per-download summary rows (public status, bytes downloaded so far and MD5) for a cursor
 * of download IDs. The constructor wraps the given cursor as a CrossProcessCursor and attaches a
 * loader. The loader's queryRows looks up a batch of ID keys in the downloads provider and returns
 * one row per key, in key order. Keys that have no download get a shared placeholder row.
 */
package com.velnetec.platform.network.download;

import android.content.Context;
import android.database.CrossProcessCursor;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.velnetec.platform.network.download.internal.BulkCursorWrapper;
import com.velnetec.platform.network.download.internal.DownloadsContract;
import com.velnetec.platform.network.download.internal.PairLoader;
import com.velnetec.platform.performance.internal.IoUtils;

import app.fragment.DatabaseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cursor whose rows carry the status, downloaded bytes and MD5 of downloads, loaded by download ID.
 */
public class DownloadRowCursor extends BulkCursorWrapper {
    /**
     * The projection used to query the downloads table.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "status AS " + DownloadManager.COLUMN_STATUS,
            "cur AS " + DownloadManager.COLUMN_BYTES_SO_FAR,
            "md5 AS " + DownloadManager.COLUMN_FILE_MD5,
            "_data AS " + DownloadManager.COLUMN_LOCAL_FILENAME,
    };
    /**
     * Each loaded row holds its values in this order, and queryRows adds status, bytes and MD5 in
     * the same order, so the two must stay aligned.
     */
    public static final String[] SUMMARY_COLUMNS = new String[]{
            DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_BYTES_SO_FAR,
            DownloadManager.COLUMN_FILE_MD5
    };

    /**
     * Placeholder row for keys with no download: pending status, zero bytes and a null MD5. One
     * shared instance is added for many keys, so it must never be modified.
     */
    private static final List<Pair<Integer, Object>> EMPTY_ROW;

    static {
        EMPTY_ROW = new ArrayList<Pair<Integer, Object>>(4);
        EMPTY_ROW.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_INTEGER, DownloadManager.STATUS_PENDING));
        EMPTY_ROW.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_INTEGER, 0));
        EMPTY_ROW.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_NULL, null));
    }

    public DownloadRowCursor(Context context, Cursor cursor, String querryArgs) {
        // The superclass takes a CrossProcessCursor, so any other cursor is wrapped first.
        super(cursor instanceof CrossProcessCursor ? (CrossProcessCursor) cursor : new CrossProcessCursorWrapper(cursor));
        setLoader(new DownloadRowLoader(context, querryArgs, SUMMARY_COLUMNS));

    }

    private static class DownloadRowLoader extends PairLoader {
        private final Context context;

        public DownloadRowLoader(Context context, String key, String[] columns) {
            super(key, columns);
            this.context = context;
        }

        /**
         * Load the rows from the data source
         *
         * @param keys download IDs of the rows to load
         * @return one row per key; keys without a download get the placeholder row
         */
        @Override
        protected List<List<Pair<Integer, Object>>> queryRows(String[] keys) {
            // Removing duplicates and nulls gives one placeholder per distinct ID in the IN
            // clause. For example, keys {"5","5",null} become the set {"5"} and a single "?",
            // while the result still gets three rows.
            final Set<String> keySet = new HashSet<String>(Arrays.asList(keys));
            keySet.remove(null);
            // An empty or all-null key array needs no query.
            if (keySet.isEmpty()) {
                /**
                 * Nothing to do
                 */
                return emptyRows(keys.length);
            }

            final Uri contentUri = DownloadsContract.DownloadsUris.getBaseUri(context);
            // No sort order is requested because the rows are put back into key order below.
            final Cursor cursor = context.getContentResolver().query(contentUri, PROJECTION,
                    "_id IN (" + DatabaseUtils.makePlaceholders(keySet.size()) + " )",
                    keySet.toArray(new String[keySet.size()]), null);
            // A null cursor from the provider also yields one placeholder per key.
            if (cursor == null) {
                return emptyRows(keys.length);
            }
            try {
                Map<String, List<Pair<Integer, Object>>> rowFromId = new HashMap<String, List<Pair<Integer, Object>>>();
                while (cursor.moveToNext()) {
                    final List<Pair<Integer, Object>> row = new ArrayList<Pair<Integer, Object>>();
                    // These indices follow PROJECTION: 0 is _id, 1 status, 2 cur, 3 md5. The _data
                    // column at 4 is not read here.
                    final long currentId = cursor.getLong(0);
                    // Internal codes map to public ones, e.g. 193 to STATUS_PENDING and 200 to
                    // STATUS_SUCCESSFUL. An unknown status that is not a failure throws
                    // AssertionError.
                    final int status = DownloadManager.DownloadCursor.toPublicStatus(cursor.getInt(1));
                    final long readBytes = cursor.getLong(2);
                    final String md5 = cursor.getString(3);

                    row.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_INTEGER, status));
                    row.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_INTEGER, readBytes));
                    if (md5 == null) {
                        row.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_NULL, null));
                    } else {
                        row.add(new Pair<Integer, Object>(Cursor.FIELD_TYPE_STRING, md5));
                    }
                    // The ID is stored as its decimal string so that lookups by the string keys
                    // match. A key such as "05" would not match "5" and would get the placeholder.
                    rowFromId.put(Long.toString(currentId), row);
                }

                final List<List<Pair<Integer, Object>>> result = new ArrayList<List<Pair<Integer, Object>>>();
                // Looping over the original keys keeps their order, and each duplicate or null key
                // gets its own row. A null key finds no entry and so gets EMPTY_ROW.
                for (final String id : keys) {
                    //Try to find row which has current querying row id.
                    final List<Pair<Integer, Object>> row = rowFromId.get(id);
                    if (row == null) {
                        result.add(EMPTY_ROW);
                    } else {
                        result.add(row);
                    }
                }

                return result;
            } finally {
                // The provider cursor is closed even when reading a row throws.
                IoUtils.closeQuietly(cursor);
            }
        }

        /**
         * Returns the placeholder row once for each of the given number of keys.
         */
        private List<List<Pair<Integer, Object>>> emptyRows(int length) {
            final List<List<Pair<Integer, Object>>> result = new ArrayList<List<Pair<Integer, Object>>>(length);
            for (int i = 0; i < length; i++) {
                result.add(EMPTY_ROW);
            }
            return result;
        }

    }

}
