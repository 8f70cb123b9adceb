package com.gardatia.emm.framework.flux;

import android.os.Parcel;
import android.os.Parcelable;

import app.fragment.ObjectUtils;

/**
 * Two-value parcelable holder; each value must be a type Parcel.writeValue supports.
 */
public class ParcelablePair implements Parcelable {
  public static final Creator<ParcelablePair> CREATOR = new Creator<ParcelablePair>() {
    @Override
    public ParcelablePair createFromParcel(Parcel in) {
      return new ParcelablePair(in);
    }

    @Override
    public ParcelablePair[] newArray(int size) {
      return new ParcelablePair[size];
    }
  };
  private final String typeName = "ParcelablePair";
  public final Object first;
  public final Object second;

  private ParcelablePair(Parcel in) {
    // Read in the same order as writeToParcel writes: first, then second.
    first = in.readValue(ParcelablePair.class.getClassLoader());
    second = in.readValue(ParcelablePair.class.getClassLoader());
  }

  public ParcelablePair(Object first, Object second) {
    this.first = first;
    this.second = second;
  }


  @Override
  public void writeToParcel(Parcel parcel, int i) {
    parcel.writeValue(first);
    parcel.writeValue(second);
  }

  @Override
  public String toString() {
    return "{" + ObjectUtils.toDisplayString(first) + "," + ObjectUtils.toDisplayString(second) + "}";
  }


  /**
   * hashCode is not overridden, so equal pairs may still hash differently in hash-based
   * collections.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParcelablePair)) {
      return false;
    }
    ParcelablePair that = (ParcelablePair) obj;
    return ObjectUtils.equalsNullSafe(that.first, first) && ObjectUtils.equalsNullSafe(that.second, second);
  }

  @Override
  public int describeContents() {
    return 0;
  }
}
