/*
 * Parcelable carrier for two int values, written and read in the same order so each value keeps
 * its position across a Parcel.
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class UnlockBean implements Parcelable {
    public final int firstValue;
    public final int secondValue;

    public UnlockBean(int firstValue, int secondValue) {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    /**
     * Reads firstValue then secondValue, matching writeToParcel; swapping either order exchanges
     * the two values.
     */
    protected UnlockBean(Parcel in) {
        firstValue = in.readInt();
        secondValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(firstValue);
        dest.writeInt(secondValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable so the framework can rebuild instances and typed arrays.
     */
    public static final Creator<UnlockBean> CREATOR = new Creator<UnlockBean>() {
        @Override
        public UnlockBean createFromParcel(Parcel in) {
            return new UnlockBean(in);
        }

        @Override
        public UnlockBean[] newArray(int size) {
            return new UnlockBean[size];
        }
    };
}
