/*
 * Windowed cursor over a CrossProcessCursor. It copies rows from the source's current window into
 * its own CursorWindow and appends extra columns, which InflatableColumns builds from one named
 * source column. Count, moves, requery, deactivate and close go to the source first; the local
 * window is then rebuilt to match. setInflater must be called before column names or rows are
 * needed, because getColumnNames and refreshWindow both read the inflater.
 */
package app.fragment;

import android.annotation.TargetApi;
import android.database.AbstractWindowedCursor;
import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import java.util.List;

/**
 * This cursor wraps and is backed by a real cursor and appends extra
 * columns whose values are inflated from the values of one existing column.
 * The extra columns and their values come from the {@link InflatableColumns}
 * set through {@link #setInflater}.
 */
public abstract class InflatableCursor extends AbstractWindowedCursor {

    private static final int NO_POSITION = -1;

    private static final String TAG = "InflatableCursor";

    /**
     * The wrapped cursor supplies every row copied by refreshWindow. It is deactivated and closed
     * along with this cursor.
     */
    private final CrossProcessCursor sourceCursor;
    private InflatableColumns inflater;

    /**
     * Holds the last count returned. NO_POSITION marks that the next getCount must refill the
     * window; requery and setWindow reset it to -1.
     */
    private int cachedCount = NO_POSITION;

    /**
     * Row the next refreshWindow starts at when it lies inside the source window; else the
     * source window's start is used.
     */
    private int refreshStart = NO_POSITION;

    /**
     * Guards the one-time build of columnNamesCache.
     */
    private final Object lock = new Object();

    /**
     * Volatile so the unsynchronized null check sees the array only after it is fully built under
     * lock.
     */
    private volatile String[] columnNamesCache;

    public InflatableCursor(CrossProcessCursor cursor) {
        sourceCursor = cursor;
    }

    protected void setInflater(InflatableColumns inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        // The reported count is always the source count, because inflating adds columns, not rows.
        // The first call after a reset also refills the window.
        int rawCount = sourceCursor.getCount();

        // Fill the window if it hasn't been filled since the count was reset
        if (cachedCount == NO_POSITION) {
            refreshWindow();
        }

        cachedCount = rawCount;

        return cachedCount;
    }

    @Override
    public String[] getColumnNames() {
        if (columnNamesCache != null) {
            return columnNamesCache;
        }

        final String[] rawColumnNames = sourceCursor.getColumnNames();

        // An empty source column list is returned as is and not cached, so later calls try again.
        if (rawColumnNames.length == 0) {
            Log.e(TAG, "getColumnNames empty");
            return rawColumnNames;
        }

        synchronized (lock) {
            if (columnNamesCache == null) {
                // inflate and append the new column names
                String[] columnNames = inflater.columns;
                String[] newColumnNames = new String[rawColumnNames.length + columnNames.length];
                System.arraycopy(rawColumnNames, 0, newColumnNames, 0, rawColumnNames.length);
                System.arraycopy(columnNames, 0, newColumnNames, rawColumnNames.length, columnNames.length);

                columnNamesCache = newColumnNames;
            }

            return columnNamesCache;
        }
    }

    @Override
    public int getColumnIndex(String columnName) {
        return super.getColumnIndex(columnName);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // The source moves first. If it refuses, this cursor reports failure and its window is
        // left as is.
        if (!sourceCursor.onMove(oldPosition, newPosition)) {
            return false;
        }

        // Make sure we inflate a window if the the new
        // position isn't currently inflated.
        if (mWindow == null || newPosition < mWindow.getStartPosition() || newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
            refreshWindow();
            // The window filled up before newPosition; rebuild it starting at newPosition.
            if (newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
                // For example, the source window holds rows 0 to 99 but the local window filled up
                // at row 49, and the cursor moves to 60. The refresh restarts at 60 and copies
                // rows 60 to 99. refreshStart is then cleared so later refreshes start at the
                // source window's start.
                refreshStart = newPosition;
                refreshWindow();
                refreshStart = NO_POSITION;
            }
        }

        return true;
    }

    /**
     * Rebuilds this window to mirror the source window's rows from its start (or from
     * refreshStart when set), adding the inflated columns after the source columns.
     */
    private void refreshWindow() {
        // Reuses and clears the existing window, or creates one named with TAG.
        createWindow(TAG);

        final CursorWindow newWindow = mWindow;
        // Only rows already in the source's current window are copied. Nothing here asks the
        // source to fill a window at another position.
        final CursorWindow refreshing = sourceCursor.getWindow();
        final int refreshingCount = refreshing.getNumRows();

        // selectedCount includes the inflated columns and numOldColumns only the source ones.
        // Columns at numOldColumns or above take their values from the inflater.
        int selectedCount = getColumnCount();
        int numOldColumns = sourceCursor.getColumnCount();

        int startPos = refreshing.getStartPosition();
        int sourceStart = startPos;
        // refreshStart is used only if it lies strictly inside the source window. For a source
        // start of 0, 100 rows and refreshStart 60, startPos is 60 and count is 40.
        if (refreshStart > startPos && refreshStart < startPos + refreshingCount) {
            startPos = refreshStart;
        }

        newWindow.setStartPosition(startPos);
        newWindow.setNumColumns(getColumnCount());

        // If the source lacks the named column, every value passed to buildRows is null.
        int fieldIndex = sourceCursor.getColumnIndex(inflater.name);
        int count = refreshingCount - (startPos - sourceStart);

        String[] fieldValues = new String[count];
        for (int i = 0; i < count; i++) {
            String value = null;
            if (fieldIndex != -1) {
                value = refreshing.getString(startPos + i, fieldIndex);
            }
            fieldValues[i] = value;
        }

        // The result is indexed by row and by col minus numOldColumns. It therefore needs at least
        // count rows, in order, each with a pair for every extra column.
        final List<List<Pair<Integer, Object>>> newRows = inflater.buildRows(fieldValues);

        for (int row = 0; row < count; row++) {
            // allocRow fails when the window is full. The loop then stops, and onMove rebuilds
            // from a later row when needed.
            if (newWindow.allocRow()) {
                List<Pair<Integer, Object>> newRow = newRows.get(row);

                for (int col = 0; col < selectedCount; col++) {
                    int fieldType;
                    Object FieldValue;

                    if (col < numOldColumns) {
                        // copy the old value
                        fieldType = refreshing.getType(startPos, col);
                        FieldValue = null;
                    } else {
                        // set the value of the new columns
                        Pair<Integer, Object> data = newRow.get(col - numOldColumns);
                        fieldType = data.first;
                        FieldValue = data.second;
                    }

                    // The type picks the put call. Source cells are re-read with the matching
                    // getter, while extra cells cast their stored value.
                    switch (fieldType) {
                        case Cursor.FIELD_TYPE_NULL:
                            newWindow.putNull(startPos, col);
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            if (col < numOldColumns) {
                                newWindow.putLong(refreshing.getLong(startPos, col), startPos, col);
                            } else {
                                // An Integer extra value is widened to long; any other value under
                                // the integer type is cast to Long.
                                if (FieldValue instanceof Integer) {
                                    newWindow.putLong((long) ((Integer) FieldValue).intValue(), startPos, col);
                                } else {
                                    newWindow.putLong(((Long) FieldValue).longValue(), startPos, col);
                                }
                            }
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            if (col < numOldColumns) {
                                newWindow.putDouble(refreshing.getDouble(startPos, col), startPos, col);
                            } else {
                                newWindow.putDouble(((Double) FieldValue).doubleValue(), startPos, col);
                            }
                            break;

                        case Cursor.FIELD_TYPE_BLOB:
                            if (col < numOldColumns) {
                                byte[] fieldTypeBlob = refreshing.getBlob(startPos, col);
                                if (fieldTypeBlob == null) {
                                    newWindow.putNull(startPos, col);
                                } else {
                                    newWindow.putBlob(fieldTypeBlob, startPos, col);
                                }
                            } else {
                                byte[] blob = (byte[]) FieldValue;
                                if (blob == null) {
                                    newWindow.putNull(startPos, col);
                                } else {
                                    newWindow.putBlob(blob, startPos, col);
                                }
                            }
                            break;
                        // Types not listed above fall through to the string branch.
                        default:
                        case Cursor.FIELD_TYPE_STRING:
                            if (col < numOldColumns) {
                                String rawValue = refreshing.getString(startPos, col);
                                if (rawValue == null) {
                                    newWindow.putNull(startPos, col);
                                } else {
                                    newWindow.putString(rawValue, startPos, col);
                                }
                            } else {
                                String value = (String) FieldValue;
                                if (value == null) {
                                    newWindow.putNull(startPos, col);
                                } else {
                                    newWindow.putString(value, startPos, col);
                                }
                            }
                            break;
                    }
                }

                // startPos also serves as the absolute position of the next allocated row.
                startPos += 1;
            } else {
                // No more room in the window.
                break;
            }
        }
    }

    @Override
    public void deactivate() {
        sourceCursor.deactivate();
        super.deactivate();
    }

    @Override
    public void close() {
        // Closing also closes the source, so the wrapped cursor is unusable afterwards.
        sourceCursor.close();
        super.close();
    }

    @Override
    public boolean requery() {
        // A closed cursor is never requeried. If the source's requery fails, this cursor
        // deactivates itself and the source.
        if (isClosed()) {
            return false;
        }
        if (!sourceCursor.requery()) {
            deactivate();
            return false;
        }

        // Clearing the window, position and cachedCount makes the next getCount or move rebuild
        // the window from the requeried source.
        if (mWindow != null) {
            mWindow.clear();
        }
        mPos = -1;
        cachedCount = -1;
        try {
            return super.requery();
        } catch (IllegalStateException e) {
            Log.w(TAG, "requery() failed " + e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void setWindow(CursorWindow window) {
        super.setWindow(window);
        // The next getCount then calls refreshWindow, which clears the window just set and refills
        // it from the source.
        cachedCount = -1;
    }

    @Override
    protected void finalize() {
        // Close runs, closing the source too, only while a window still exists. super.finalize
        // runs even if close throws.
        try {
            if (mWindow != null)
                close();
        } finally {
            super.finalize();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void createWindow(String name) {
        // One window is kept for the cursor's life and cleared, not replaced, on each refresh.
        if (mWindow == null)
            mWindow = new CursorWindow(name);
        else
            mWindow.clear();
    }
}
