package com.velnetec.platform.network.download.internal;

import android.database.CrossProcessCursor;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.util.Pair;

import java.util.List;

/**
 * Appends the loader's columns to the wrapped cursor; their values are loaded for all rows at
 * once, on first read.
 */
public class BulkCursorWrapper extends CrossProcessCursorWrapper {
    private final int baseCount;
    private PairLoader loader;
    private List<List<Pair<Integer, Object>>> rows;

    public BulkCursorWrapper(CrossProcessCursor cursor) {
        super(cursor);
        baseCount = cursor.getColumnCount();
    }

    public void setLoader(PairLoader loader) {
        this.loader = loader;
        rows = null;
    }

    private Pair<Integer, Object> extra(int column) {
        if (rows == null) {
            Cursor cursor = getWrappedCursor();
            int position = cursor.getPosition();
            int keyIndex = cursor.getColumnIndexOrThrow(loader.keyColumn);
            String[] keys = new String[cursor.getCount()];
            for (int i = 0; cursor.moveToPosition(i); i++) {
                keys[i] = cursor.getString(keyIndex);
            }
            cursor.moveToPosition(position);
            rows = loader.queryRows(keys);
        }
        return rows.get(getPosition()).get(column - baseCount);
    }

    @Override
    public int getColumnCount() {
        return baseCount + (loader == null ? 0 : loader.columns.length);
    }

    @Override
    public String[] getColumnNames() {
        String[] names = new String[getColumnCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = getColumnName(i);
        }
        return names;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex < baseCount ? super.getColumnName(columnIndex) : loader.columns[columnIndex - baseCount];
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index = super.getColumnIndex(columnName);
        for (int i = 0; index < 0 && loader != null && i < loader.columns.length; i++) {
            if (loader.columns[i].equals(columnName)) {
                index = baseCount + i;
            }
        }
        return index;
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        int index = getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("column '" + columnName + "' does not exist");
        }
        return index;
    }

    @Override
    public int getType(int columnIndex) {
        if (columnIndex < baseCount) {
            return super.getType(columnIndex);
        }
        return extra(columnIndex).first;
    }

    @Override
    public boolean isNull(int columnIndex) {
        return columnIndex < baseCount ? super.isNull(columnIndex) : extra(columnIndex).second == null;
    }

    @Override
    public String getString(int columnIndex) {
        if (columnIndex < baseCount) {
            return super.getString(columnIndex);
        }
        Object value = extra(columnIndex).second;
        return value == null ? null : value.toString();
    }

    @Override
    public long getLong(int columnIndex) {
        if (columnIndex < baseCount) {
            return super.getLong(columnIndex);
        }
        Object value = extra(columnIndex).second;
        return value == null ? 0 : ((Number) value).longValue();
    }

    @Override
    public int getInt(int columnIndex) {
        return columnIndex < baseCount ? super.getInt(columnIndex) : (int) getLong(columnIndex);
    }
}
