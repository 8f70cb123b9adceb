/*
 * Maps long keys to objects using two parallel arrays kept sorted by key, so each lookup is a
 * binary search over the first size slots. Deletion only marks a slot with the shared TOMBSTONE
 * marker and sets needsGc. The next put that runs out of room, or any index-based accessor, then
 * calls gc to compact the live entries to the front. Positions used by keyAt, valueAt, setValueAt
 * and indexOfKey are therefore positions in the compacted arrays. append is a fast path for keys
 * that arrive in ascending order and hands every other key to put.
 */
package com.velnetec.platform.performance.internal;

public class LongSparseMap<E> implements Cloneable {
    /**
     * Identity marker for a deleted slot; it is compared with == so no stored value can be
     * mistaken for it.
     */
    private static final Object TOMBSTONE = new Object();
    /**
     * Set when at least one slot holds TOMBSTONE; gc and clear reset it.
     */
    private boolean needsGc = false;
    private long[] keys;
    private Object[] values;
    /**
     * Count of used slots, with tombstoned ones included until gc runs; the arrays may be longer
     * than this.
     */
    private int size;

    static final long[] EMPTY_LONGS = new long[0];
    static final Object[] EMPTY_OBJECTS = new Object[0];

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public LongSparseMap(int initialCapacity) {
        // Zero capacity shares the static empty arrays; put and append allocate real arrays once
        // size reaches keys.length.
        if (initialCapacity == 0) {
            keys = EMPTY_LONGS;
            values = EMPTY_OBJECTS;
        } else {
            // With the default of 10 this gives 14 slots (see idealArraySize).
            int idealSize = idealArraySize(initialCapacity);
            keys = new long[idealSize];
            values = new Object[idealSize];
        }

        size = 0;
    }

    public LongSparseMap() {
        this(10);
    }

    /**
     * super.clone copies the fields, then both arrays are cloned so that later puts or deletes on
     * either map do not write into the other's arrays; the stored values themselves stay shared.
     */
    public LongSparseMap<E> copy() {
        LongSparseMap<E> clone = null;
        try {
            clone = (LongSparseMap<E>) super.clone();
            clone.keys = keys.clone();
            clone.values = values.clone();
        } catch (CloneNotSupportedException e) {
        }
        return clone;
    }

    public E get(long key) {
        return get(key, null);
    }

    @SuppressWarnings("unchecked")
    public E get(long key, E valueIfKeyNotFound) {
        // A negative search result and a tombstoned slot both count as absent, so the default is
        // returned.
        int i = binarySearch(keys, size, key);
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        } else {
            return (E) values[i];
        }
    }

    /**
     * Removal is lazy: the key stays in keys so the order is kept, and the array shift waits for
     * gc. A missing key or a repeated delete changes nothing.
     */
    public void delete(long key) {
        int i = binarySearch(keys, size, key);

        if (i >= 0) {
            if (values[i] != TOMBSTONE) {
                values[i] = TOMBSTONE;
                needsGc = true;
            }
        }
    }

    public void remove(long key) {
        delete(key);
    }

    /**
     * Uses the raw index without compacting first, so removing several entries by index leaves the
     * other positions unchanged until the next index accessor runs gc.
     */
    public void removeAt(int index) {
        if (values[index] != TOMBSTONE) {
            values[index] = TOMBSTONE;
            needsGc = true;
        }
    }

    /**
     * Compacts the arrays by dropping the entries marked as deleted.
     */
    private void gc() {
        int n = size;
        int o = 0;
        long[] keys = this.keys;
        Object[] values = this.values;

        // o is the write position; live entries slide down over tombstones in their sorted order,
        // and each vacated slot is nulled.
        for (int i = 0; i < n; i++) {
            Object val = values[i];

            if (val != TOMBSTONE) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                    values[i] = null;
                }

                o++;
            }
        }

        needsGc = false;
        size = o;
    }

    public void put(long key, E value) {
        int i = binarySearch(keys, size, key);

        if (i >= 0) {
            values[i] = value;
        } else {
            // ~i is the insertion point, so keys[i-1] < key < keys[i].
            i = ~i;

            // Reusing a tombstoned slot at the insertion point keeps the order, because its old
            // key is already greater than key and smaller than the next one; no shift or growth is
            // needed.
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }

            // Compacting only when the arrays are full may free enough slots to avoid growing
            // them.
            if (needsGc && size >= keys.length) {
                gc();

                // Search again because indices may have changed.
                i = ~binarySearch(keys, size, key);
            }

            if (size >= keys.length) {
                // For example, a full array of 14 grows to idealArraySize(15) = 30 slots.
                int n = idealArraySize(size + 1);

                long[] nkeys = new long[n];
                Object[] nvalues = new Object[n];

                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);

                keys = nkeys;
                values = nvalues;
            }

            // Shifts the tail one slot right to open position i; in keys [3,7,9], key 5 gives i =
            // 1 and moves 7 and 9 up.
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }

            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    /**
     * Every index-based accessor compacts first, so counts and positions exclude deleted entries.
     */
    public int size() {
        if (needsGc) {
            gc();
        }

        return size;
    }

    public long keyAt(int index) {
        if (needsGc) {
            gc();
        }

        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsGc) {
            gc();
        }

        return (E) values[index];
    }

    public void setValueAt(int index, E value) {
        if (needsGc) {
            gc();
        }

        values[index] = value;
    }

    public int indexOfKey(long key) {
        if (needsGc) {
            gc();
        }

        return binarySearch(keys, size, key);
    }

    /**
     * Compares by identity, not equals, and returns the first matching position or -1.
     */
    public int indexOfValue(E value) {
        if (needsGc) {
            gc();
        }

        for (int i = 0; i < size; i++)
            if (values[i] == value) {
                return i;
            }

        return -1;
    }

    /**
     * Nulls the stored values so they can be collected; the arrays keep their length.
     */
    public void clear() {
        int n = size;
        Object[] values = this.values;

        for (int i = 0; i < n; i++) {
            values[i] = null;
        }

        size = 0;
        needsGc = false;
    }

    /**
     * Adds the entry at the end, falling back to {@link #put} when the key is not larger than the last one.
     */
    public void append(long key, E value) {
        // A key not above the last one would break the sorted order at the end, so put places it
        // instead.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }

        if (needsGc && size >= keys.length) {
            gc();
        }

        int pos = size;
        if (pos >= keys.length) {
            int n = idealArraySize(pos + 1);

            long[] nkeys = new long[n];
            Object[] nvalues = new Object[n];

            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);

            keys = nkeys;
            values = nvalues;
        }

        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    @Override
    public String toString() {
        // size() runs gc first, so the loop below sees only live entries; 28 characters per entry
        // is only the initial StringBuilder capacity.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            long key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            // A map stored inside itself prints as "(this Map)" instead of recursing into
            // toString.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    /**
     * Treats the requested count as longs: 10 entries become 80 bytes, idealCapacity(80) = 116,
     * and 116 / 8 = 14 slots.
     */
    public static int idealArraySize(int bytes) {
        return idealCapacity(bytes * 8) / 8;
    }

    /**
     * Searches only the first size slots of a, which must be ascending. A miss returns
     * ~insertionPoint, which is always negative: in [3,7,9] a search for 8 ends with low = 2 and
     * returns -3.
     */
    static int binarySearch(long[] a, int size, long value) {
        int hi = size - 1;
        int low;
        int mid;
        long midVal;

        for (low = 0; low <= hi; ) {
            // The unsigned shift keeps the midpoint non-negative even if low + hi overflows.
            mid = (low + hi) >>> 1;
            midVal = a[mid];

            if (midVal < value) {
                low = mid + 1;
            } else if (midVal > value) {
                hi = mid - 1;
            } else {
                return mid;  // value found
            }
        }
        return ~low;  // value not present
    }

    /**
     * Returns the smallest value of the form 2^i - 12, with i from 4 to 31, that is at least
     * bytes; for example, 80 gives 116. Requests above every candidate come back unchanged.
     */
    public static int idealCapacity(int bytes) {
        for (int i = 4; i < 32; i++) {
            if (bytes <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }

        return bytes;
    }
}
