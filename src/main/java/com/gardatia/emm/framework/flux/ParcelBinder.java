package com.gardatia.emm.framework.flux;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an IBinder through a Parcel, so a binder can travel wherever only a Parcelable is
 * accepted.
 */
class ParcelBinder implements Parcelable {
    public static final Creator<ParcelBinder> CREATOR = new Creator<ParcelBinder>() {
        @Override
        public ParcelBinder createFromParcel(Parcel source) {
            return new ParcelBinder(source);
        }

        @Override
        public ParcelBinder[] newArray(int size) {
            return new ParcelBinder[size];
        }
    };
    private final IBinder binder;

    private ParcelBinder(Parcel source) {
        binder = source.readStrongBinder();
    }

    public ParcelBinder(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel source, int flags) {
        source.writeStrongBinder(binder);
    }
}
