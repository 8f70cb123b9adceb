/*
 * Packs one value of a supported type into a Bundle under a single fixed key and reads it back,
 * unwrapping the wrapper types used for binders and list slices. TRUE_BUNDLE and FALSE_BUNDLE are
 * prebuilt bundles holding the two boolean values.
 */
package com.gardatia.emm.framework.flux;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BundleUtils {

    private static final String KEY = "BundleUtils_k_c";

    /**
     * A null value leaves the bundle untouched, and a type that matches no branch throws
     * UnsupportedOperationException. The first matching instanceof wins, so a String is stored as
     * a string rather than a CharSequence, and Parcelable is tried before Serializable.
     */
    public static void putValue(Bundle bundle, Object ret) {
        if (ret == null) {
            return;
        }
        if (ret instanceof Long) {
            bundle.putLong(KEY, ((Long) ret).longValue());
        } else if (ret instanceof Integer) {
            bundle.putInt(KEY, ((Integer) ret).intValue());
        } else if (ret instanceof String) {
            bundle.putString(KEY, (String) ret);
        } else if (ret instanceof byte[]) {
            bundle.putByteArray(KEY, (byte[]) ret);
        } else if (ret instanceof Short) {
            bundle.putShort(KEY, (Short) ret);
        } else if (ret instanceof Float) {
            bundle.putFloat(KEY, (Float) ret);
        } else if (ret instanceof Double) {
            bundle.putDouble(KEY, (Double) ret);
        } else if (ret instanceof Character) {
            bundle.putChar(KEY, (Character) ret);
        } else if (ret instanceof char[]) {
            bundle.putCharArray(KEY, (char[]) ret);
        } else if (ret instanceof CharSequence) {
            bundle.putCharSequence(KEY, (CharSequence) ret);
        } else if (ret instanceof String[]) {
            bundle.putStringArray(KEY, (String[]) ret);
        } else if (ret instanceof Parcelable) {
            bundle.putParcelable(KEY, (Parcelable) ret);
        } else if (ret instanceof Parcelable[]) {
            bundle.putParcelableArray(KEY, (Parcelable[]) ret);
        } else if (ret instanceof Boolean) {
            bundle.putBoolean(KEY, (Boolean) ret);
        } else if (ret instanceof boolean[]) {
            bundle.putBooleanArray(KEY, (boolean[]) ret);
        } else if (ret instanceof List) {
            List<?> l = ((List<?>) ret);
            // Empty lists and lists whose first item is Parcelable go as a slice, other lists
            // as string lists. Only the first item is checked.
            if (l.isEmpty() || l.get(0) instanceof Parcelable) {
                UParceledListSlice<?> parcelableList = new UParceledListSlice<>((List<Parcelable>)ret);
                bundle.putParcelable(KEY, parcelableList);
            } else {
                // The list is copied because putStringArrayList accepts only an ArrayList.
                bundle.putStringArrayList(KEY, new ArrayList<>((List<String>) ret));
            }
        } else if (ret instanceof Enum) {
            bundle.putSerializable(KEY, (Enum<?>) ret);
        } else if (ret instanceof IBinder) {
            bundle.putBinder(KEY, (IBinder) ret);
        } else if (ret instanceof Serializable) {
            bundle.putSerializable(KEY, (Serializable) ret);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns null for a null bundle or a missing key. Setting this class's class loader lets the
     * bundle unparcel types from this package, such as UParceledListSlice. A ParcelBinder comes
     * back as its IBinder and a slice as its item list, so callers get a plain binder or list.
     */
    public static Object getValue(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        bundle.setClassLoader(BundleUtils.class.getClassLoader());
        Object ret = bundle.get(KEY);
        if (ret instanceof ParcelBinder) {
            IBinder b = ((ParcelBinder) ret).getBinder();
            return b;
        } else if (ret instanceof UParceledListSlice) {
            return ((UParceledListSlice)ret).getItems();
        } else {
            return ret;
        }
    }

    public static final Bundle TRUE_BUNDLE = new Bundle();
    public static final Bundle FALSE_BUNDLE = new Bundle();
    static {
        putValue(TRUE_BUNDLE, true);
        putValue(FALSE_BUNDLE, false);
    }
}
