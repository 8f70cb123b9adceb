package com.velnetec.platform.network.download.internal;

import android.util.Pair;

import java.util.List;

/**
 * Loads extra columns for a BulkCursorWrapper: one row of (field type, value) pairs per key, keys
 * taken from the wrapped cursor's key column.
 */
public abstract class PairLoader {
    final String keyColumn;
    final String[] columns;

    public PairLoader(String keyColumn, String[] columns) {
        this.keyColumn = keyColumn;
        this.columns = columns;
    }

    protected abstract List<List<Pair<Integer, Object>>> queryRows(String[] keys);
}
