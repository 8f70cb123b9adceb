package com.gardatia.emm.framework.flux;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

import app.fragment.ObjectUtils;

/**
 * Wraps a varargs array; each element must be a type Parcel.writeArray accepts.
 */
public class ParcelableArray implements Parcelable {
    private static final String TAG = "ParcelableArray";
    public static final Creator<ParcelableArray> CREATOR = new Creator<ParcelableArray>() {
        @Override
        public ParcelableArray createFromParcel(Parcel in) {
            return new ParcelableArray(in);
        }

        @Override
        public ParcelableArray[] newArray(int size) {
            return new ParcelableArray[size];
        }
    };
    private Object[] values;

    public ParcelableArray(Object... values) {
        this.values = values;
    }

    protected ParcelableArray(Parcel in) {
        // Elements are read with this class's loader, so custom Parcelable types must be visible
        // to it.
        values = in.readArray(ParcelableArray.class.getClassLoader());
    }

    public List<Object> getValues() {
        // The list is fixed-size and backed by the array, so writes go through to it and add or
        // remove throws.
        return Arrays.asList(values);
    }

    @Override
    public String toString() {
        return ObjectUtils.toDisplayString(values);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeArray(values);
    }
}
