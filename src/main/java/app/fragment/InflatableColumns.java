package app.fragment;

import android.util.Pair;

import java.util.List;

/**
 * Names one source column and the extra columns whose values are derived from it.
 */
public abstract class InflatableColumns {

    final String name;
    /**
     * Order here fixes the order of the appended columns and of each row's pairs from buildRows.
     */
    final String[] columns;

    public InflatableColumns(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    /**
     * Builds the values of the extra columns for the rows in the window
     * from the values in the {@link #name} column.
     *
     * @param cursorValues The values of the {@link #name} column for all the rows in the window,
     *                     null where that column is missing.
     * @return One list per row, each holding a (type, value) pair for every extra column.
     */
    protected abstract List<List<Pair<Integer, Object>>> buildRows(String[] cursorValues);
}
