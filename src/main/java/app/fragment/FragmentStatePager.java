/*
 * Manages one fragment per ViewPager page. It creates each fragment through getItem and adds or
 * removes it in a single FragmentTransaction, which instantiateItem or destroyItem opens on demand
 * and finishUpdate commits. A removed page's state is saved so that a later fragment at that
 * position starts from it. Subclasses give each page a data snapshot through createItemData;
 * getItemPosition compares the snapshots to decide whether a page stayed, moved or vanished, and
 * compactList then moves each record to its new slot. saveState and restoreState carry the saved
 * states and the live fragments across a restore.
 */
package app.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps one FragmentRecord per page position and saves the state of removed pages in savedStates
 * at that same index. A pending transaction lives in curTransaction until finishUpdate ends it.
 */
public abstract class FragmentStatePager<T> extends android.support.v4.view.PagerAdapter {
    
    private static final boolean DEBUG = false;
    
    private static final String logTag = "FragmentStatePagerAdapt";
    
    private final FragmentManager fragmentManager;
    
    private FragmentTransaction curTransaction = null;
    
    /**
     * Slots line up with page positions. A null slot, or a slot past the end, means the page has
     * no saved state.
     */
    private ArrayList<Fragment.SavedState> savedStates = new ArrayList<>();
    
    /**
     * A null slot means no live fragment at that position. The list only grows by padding and is
     * rebuilt by compactList.
     */
    private ArrayList<FragmentRecord<T>> fragments = new ArrayList<>();
    
    /**
     * The fragment that setPrimaryItem last made primary, with its menu visible and its
     * user-visible hint true. It stays null until the first call.
     */
    private Fragment currentPrimary = null;
    
    /**
     * getItemPosition sets this and compactList clears it, so the record list is rebuilt only
     * after positions may have been reassigned.
     */
    private boolean dataChanged = false;
    
    public FragmentStatePager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
    
    /**
     * Returns null when the position is past the list or the slot is empty.
     */
    protected Fragment peekFragment(int position) {
        FragmentRecord<T> record = fragments.size() > position ? fragments.get(position) : null;
        return record != null ? record.fragment : null;
    }
    
    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added to the container by its id in instantiateItem, so a container
        // without an id cannot host them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                + " requires a view id");
        }
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        
        // A record whose position still matches its slot is reused as it is. A mismatch means
        // getItemPosition moved the record, so compactList moves it to its new slot first. A new
        // fragment is then built for this position either way.
        if (fragments.size() > position) {
            FragmentRecord<T> f = fragments.get(position);
            if (f != null) {
                if (f.position == position) {
                    return f;
                } else {
                    compactList();
                }
            }
        }
        
        // The same transaction collects every add and remove until finishUpdate commits it.
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        
        Fragment fragment = getItem(position);
        
        // State saved by destroyItem for this position is applied before the fragment is added to
        // the transaction.
        if (savedStates.size() > position) {
            Fragment.SavedState fss = savedStates.get(position);
            if (fss != null) {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so set(position) is in range. For example, with a size of 1 and a
        // position of 3, slots 1, 2 and 3 are added.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        // New pages start with the same flags setPrimaryItem clears on a page that
        // stops being primary.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        // The data snapshot taken now is what getItemPosition later compares against the
        // subclass's current data.
        FragmentRecord<T> record = new FragmentRecord<>(fragment, createItemData(position), position);
        fragments.set(position, record);
        curTransaction.add(container.getId(), fragment);
        
        return record;
    }
    
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        FragmentRecord<T> f = (FragmentRecord<T>) object;
        
        if (curTransaction == null) {
            curTransaction = fragmentManager.beginTransaction();
        }
        // Pads the list in the same way as fragments, so the state slot matches the page position.
        while (savedStates.size() <= position) {
            savedStates.add(null);
        }
        // The slot gets null when f.fragment.isAdded() is false, so a later page here starts without
        // state.
        savedStates.set(position, f.fragment.isAdded()
            ? fragmentManager.saveFragmentInstanceState(f.fragment)
            : null);
        
        // Emptying the slot makes the next instantiateItem at this position build a new fragment.
        fragments.set(position, null);
        
        curTransaction.remove(f.fragment);
    }
    
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = ((FragmentRecord<T>) object).fragment;
        // Acts only when the primary page changes. The old primary loses its menu and visible
        // hint, and the new one gains both.
        if (fragment != currentPrimary) {
            if (currentPrimary != null) {
                currentPrimary.setMenuVisibility(false);
                currentPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimary = fragment;
        }
    }
    
    @Override
    public void finishUpdate(ViewGroup container) {
        if (curTransaction != null) {
            // Runs the pending adds and removes synchronously and does not throw when the host's
            // state was already saved. Clearing the field lets the next update open a fresh
            // transaction.
            curTransaction.commitNowAllowingStateLoss();
            curTransaction = null;
        }
    }
    
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // ViewPager matches each page view to its record through the fragment's root view.
        return ((FragmentRecord<T>) object).fragment.getView() == view;
    }
    
    @Override
    public int getItemPosition(Object object) {
        
        // This is set on every call, even for unchanged items, so the following compactList always
        // rebuilds.
        dataChanged = true;
        
        @SuppressWarnings("unchecked")
        FragmentRecord<T> record = (FragmentRecord<T>) object;
        
        // FragmentRecord does not override equals, so this is an identity search. It finds the
        // record only while it is still in the list.
        int index = fragments.indexOf(record);
        if (index >= 0) {
            
            // -1: position unchanged
            if (isSameItem(record.data, createItemData(index))) {
                return -1;
            }
            
            FragmentRecord<T> r = fragments.get(index);
            // The new index is stored in the record so that compactList can move it there, or drop
            // it when the index is -2. For example, an item in slot 1 whose data is now found at
            // index 3 gets position 3, and the method returns 3.
            int newIndex = findItemIndex(record.data);
            // -2: item no longer present
            newIndex = newIndex >= 0 ? newIndex : -2;
            
            if (r != null) {
                r.position = newIndex;
            }
            return newIndex;
        }
        
        // Records that are no longer in the list, such as already destroyed pages, report no
        // change.
        return -1;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the superclass call, so the positions that getItemPosition recorded during
        // that call are applied.
        compactList();
    }
    
    private void compactList() {
        
        if (!dataChanged) {
            return;
        }
        
        dataChanged = false;
        
        // The new list starts with the same length, all null. Each record with a non-negative
        // position goes to that index, and the list grows when a position lies past the end.
        // Records at -2 are dropped. For example, [A(0), B(2), null] becomes [A, null, B].
        ArrayList<FragmentRecord<T>> newList = new ArrayList<>(fragments.size());
        
        for (int i = 0; i < fragments.size(); ++i) {
            newList.add(null);
        }
        
        for (FragmentRecord<T> oldRecord : fragments) {
            if (oldRecord != null && oldRecord.position >= 0) {
                while (newList.size() <= oldRecord.position) {
                    newList.add(null);
                }
                newList.set(oldRecord.position, oldRecord);
            }
        }
        
        fragments = newList;
    }
    
    @Override
    public Parcelable saveState() {
        Bundle state = null;
        // The "states" array is written only when some slot exists; null slots travel as null
        // entries.
        if (savedStates.size() > 0) {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[savedStates.size()];
            savedStates.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        // Each added fragment is stored under "f" plus its index through the FragmentManager, and
        // restoreState reads it back by the same key.
        for (int i = 0; i < fragments.size(); i++) {
            FragmentRecord<T> record = fragments.get(i);
            Fragment f = record != null ? record.fragment : null;
            if (f != null && f.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                String key = "f" + i;
                fragmentManager.putFragment(state, key, f);
            }
        }
        // Returns null when there are no saved states and no added fragments.
        return state;
    }
    
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader must be set before the SavedState parcelables inside the bundle are
            // read.
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            // Restored data replaces both lists completely.
            savedStates.clear();
            fragments.clear();
            if (fss != null) {
                for (int i = 0; i < fss.length; i++) {
                    savedStates.add((Fragment.SavedState) fss[i]);
                }
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys) {
                // Only keys of the form "f<index>" hold fragments; "states" does not match. For
                // example, "f3" restores into slot 3.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = fragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // The restored fragment's menu stays hidden until setPrimaryItem picks the
                        // primary page.
                        f.setMenuVisibility(false);
                        // The data snapshot is recreated from the subclass's current data for this
                        // index, because the snapshot itself is not saved.
                        FragmentRecord<T> record = new FragmentRecord<>(f, createItemData(index), index);
                        fragments.set(index, record);
                    } else {
                        Log.w(logTag, "Bad fragment at key " + key);
                    }
                }
            }
        }
    }
    
    protected Fragment getCurrentPrimaryItem() {
        return currentPrimary;
    }
    
    /**
     * Returns null for negative positions, positions past the end and empty slots.
     */
    protected Fragment getFragmentAt(int position) {
        FragmentRecord<T> record = position >= 0 && position < fragments.size()
            ? fragments.get(position)
            : null;
        return record != null ? record.fragment : null;
    }
    
    public abstract Fragment getItem(int position);
    
    /**
     * Compares two snapshots made by createItemData; true keeps a page in place.
     */
    abstract boolean isSameItem(T dataA, T dataB);
    
    /**
     * Returns the current index of the item described by the snapshot, or a negative value when it
     * is gone, which getItemPosition turns into -2.
     */
    abstract int findItemIndex(T data);
    
    abstract T createItemData(int position);
    
    /**
     * Ties a fragment to its data snapshot and its current position. getItemPosition rewrites the
     * position, and a negative value makes compactList drop the record.
     */
    static class FragmentRecord<D> {
        
        Fragment fragment;
        
        D data;
        
        int position;
        
        public FragmentRecord(Fragment fragment, D data, int position) {
            this.fragment = fragment;
            this.data = data;
            this.position = position;
        }
    }
}
