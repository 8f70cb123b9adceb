package com.gardatia.emm.framework.flux;

import android.os.BadParcelableException;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sends a list of one Parcelable class in chunks. Items are written inline until the parcel holds
 * 64 KiB; the rest are fetched later through a binder callback.
 */
public class UParceledListSlice<T extends Parcelable> implements Parcelable {
  private static final int MAX_BYTES = 65536;
  public static final ClassLoaderCreator<UParceledListSlice> CREATOR =
      new ClassLoaderCreator<UParceledListSlice>() {
        @Override
        public UParceledListSlice createFromParcel(Parcel source) {
          return new UParceledListSlice(source, null);
        }

        @Override
        public UParceledListSlice createFromParcel(Parcel source, ClassLoader loader) {
          return new UParceledListSlice(source, loader);
        }

        @Override
        public UParceledListSlice[] newArray(int size) {
          return new UParceledListSlice[size];
        }
      };

  public static <T extends Parcelable> UParceledListSlice<T> empty() {
    return new UParceledListSlice<T>(Collections.<T>emptyList());
  }

  private final List<T> items;

  UParceledListSlice(List<T> items) {
    this.items = items;
  }

  @Override
  public int describeContents() {
    int contents = 0;
    // ORs the flags of every item, so the result includes file-descriptor flags from any element.
    for (int i = 0; i < items.size(); i++) {
      contents |= items.get(i).describeContents();
    }
    return contents;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    final int N = items.size();
    dest.writeInt(N);
    if (N > 0) {
      // The class of the first item sets the type of the whole list; a different class makes the
      // write throw.
      final Class<?> itemClass = items.get(0).getClass();
      writeClassName(dest, items.get(0));
      int i = 0;
      // The size limit is checked before each item, so one item can push the parcel past 64 KiB.
      // Every item is preceded by a 1 marker.
      while (i < N && dest.dataSize() < MAX_BYTES) {
        dest.writeInt(1);
        Parcelable value = items.get(i);
        checkSameClass(itemClass, value.getClass());
        value.writeToParcel(dest, flags);
        i++;
      }
      // A 0 marker tells the reader that more items follow through the binder written next.
      if (i < N) {
        dest.writeInt(0);
        // The binder holds on to items and the write flags, so the list stays alive while a reader
        // can still call it.
        Binder retriever = new Binder() {
          @Override
          protected boolean onTransact(int code, Parcel data, Parcel reply, int transactFlags)
              throws RemoteException {
            // Code 1 equals IBinder.FIRST_CALL_TRANSACTION, which the reader sends along with the
            // index to resume from.
            if (code != 1) {
              return super.onTransact(code, data, reply, transactFlags);
            } else {
              int i = data.readInt();
              while (i < N && reply.dataSize() < MAX_BYTES) {
                reply.writeInt(1);
                Parcelable value = items.get(i);
                checkSameClass(itemClass, value.getClass());
                value.writeToParcel(reply, flags);
                i++;
              }
              // No 0 is written once every item is sent; the reader stops because its counter
              // reaches N.
              if (i < N) {
                reply.writeInt(0);
              }
              return true;
            }
          }
        };
        dest.writeParcelable(new ParcelBinder(retriever), 0);
      }
    }
  }

  private static void checkSameClass(Class<?> expected, Class<?> actual) {
    if (!actual.equals(expected)) {
      throw new IllegalArgumentException("Can't unparcel type "
          + actual.getName() + " in list of type "
          + expected.getName());
    }
  }

  public List<T> getItems() {
    return items;
  }

  /**
   * Reads items inline until it finds a 0 marker, then asks the binder for the rest, each batch
   * starting at the next index.
   */
  protected UParceledListSlice(Parcel in, ClassLoader loader) {
    final int N = in.readInt();
    items = new ArrayList<>(N);
    if (N <= 0) {
      return;
    }
    Creator<?> creator;
    try {
      creator = readCreator(in, loader);
    } catch (Throwable e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    Class<?> listElementClass = null;
    int i = 0;
    // A 0 marker here, before N items are read, means the rest must come from the binder.
    while (i < N && in.readInt() != 0) {
      Parcelable parcelable = readParcelable(in, creator, loader);
      if (listElementClass == null) {
        listElementClass = parcelable.getClass();
      } else {
        checkSameClass(listElementClass, parcelable.getClass());
      }
      items.add((T) parcelable);
      i++;
    }
    if (i >= N) {
      return;
    }
    final IBinder retriever = ((ParcelBinder) in.readParcelable(loader)).getBinder();
    while (i < N) {
      Parcel data = Parcel.obtain();
      Parcel reply = Parcel.obtain();
      data.writeInt(i);
      try {
        retriever.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
      } catch (RemoteException e) {
        return;
      }
      // i < N is checked first, so no marker is read after the last item.
      while (i < N && reply.readInt() != 0) {
        Parcelable parcelable = readParcelable(reply, creator, loader);
        if (listElementClass == null) {
          listElementClass = parcelable.getClass();
        } else {
          checkSameClass(listElementClass, parcelable.getClass());
        }
        items.add((T) parcelable);
        i++;
      }
      reply.recycle();
      data.recycle();
    }
  }


  public void writeClassName(Parcel dest, Parcelable parcelable) {
    Class<?> aCreator = parcelable.getClass();
    String creatorName = aCreator.getName();
    dest.writeString(creatorName);
  }

  /**
   * Returns null for a null name; the constructor then passes that creator on and fails on the
   * first item.
   */
  public static Creator<?> readCreator(Parcel in, ClassLoader loader) throws ClassNotFoundException,
      NoSuchFieldException, IllegalAccessException {
    String name = in.readString();
    if (name == null) {
      return null;
    }
    if (loader == null) {
      // With no loader given, the framework's loader for Parcel is used, which may not see app
      // classes.
      loader = in.getClass().getClassLoader();
    }
    Class<?> parcelable = Class.forName(name, false, loader);
    if (!android.os.Parcelable.class.isAssignableFrom(parcelable)) {
      throw new BadParcelableException("Parcelable protocol fail");
    }
    // getField finds only public fields, including inherited ones, so CREATOR must be public.
    Field field = parcelable.getField("CREATOR");
    if ((field.getModifiers() & Modifier.STATIC) == 0) {
      throw new BadParcelableException("Parcelable create modifier fail");
    }
    if (!Creator.class.isAssignableFrom(field.getType())) {
      throw new BadParcelableException("Parcelable create type fail");
    }
    return (Creator<?>) field.get(null);
  }

  public static <T extends Parcelable> T readParcelable(Parcel in,
                                                        Parcelable.Creator<?> creator,
                                                        ClassLoader loader) {
    // ClassLoaderCreator gets the loader so it can load nested types.
    if (creator instanceof Parcelable.ClassLoaderCreator<?>) {
      return ((ClassLoaderCreator<T>) creator).createFromParcel(in, loader);
    }
    return ((Creator<T>) creator).createFromParcel(in);
  }
}
