/*
 * Lists stored notification records from the app's content provider, newest first, and shows an
 * empty-state view when there are none. onCreateView sets up the list and starts a CursorLoader
 * through the LoaderManager. onLoadFinished and onLoaderReset swap the adapter's cursor and toggle
 * the empty view. Back navigation depends on whether the page was opened through show().
 */
package app.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.edu.mate.view.EduToolbar;

public class NotifyRecordFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onCreateLoader builds the notify query only for this id and returns null for any other id.
     */
    private static final int LOAD_LOADER_ID = 1;

    private LinearLayout emptyView;
    private NotifyCursorAdapter notifyAdapter = new NotifyCursorAdapter();
    /**
     * Holds the last started loader so that finishActivity can reset it before restarting.
     */
    private volatile Loader loader;
    private volatile boolean loaded;
    /**
     * Passed to setUpdateThrottle, which limits how often the loader reloads after the provider
     * reports changes.
     */
    private static final long LOAD_DELAY_MS = 1500;

    public void show(FragmentManager manager) {
        if (null != manager) {
            FragmentTransaction transactions = manager.beginTransaction();
            // Adds the fragment over the activity's content view, tagged with the class name.
            transactions.add(android.R.id.content, this, NotifyRecordFragment.this.getClass().getName());
            transactions.commitAllowingStateLoss();
            // Marks that the page was opened through show(); handleBackPressed then removes it
            // instead of moving to the next fragment.
            loaded = true;
        }
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify_record, container, false);
        view.setClickable(true);
        initViews(view);
        finishActivity();
        return view;
    }

    private void initViews(View root) {
        ListView notifyList = root.findViewById(R.id.notify_list);
        notifyList.setAdapter(notifyAdapter);
        emptyView = root.findViewById(R.id.notify_empty);

        EduToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    private void finishActivity() {
        Bundle bundle = new Bundle();
        if (null != loader) {
            loader.reset();
        }
        // restartLoader replaces any loader with the same id, so each view creation runs a fresh
        // query.
        loader = getLoaderManager().restartLoader(LOAD_LOADER_ID, bundle, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        switch (id) {
            case LOAD_LOADER_ID:
                // The sort string carries a LIMIT clause, "_id DESC limit 0,20", which asks for
                // the 20 rows with the highest _id. Its effect depends on the provider placing the
                // order string into SQL.
                CursorLoader mLoader = new CursorLoader(DeviceInfo.getContext(), EduClientProvider.NOTIFY_URI,
                        null, null, null, "_id DESC limit " + " 0,20 ");
                mLoader.setUpdateThrottle(LOAD_DELAY_MS);
                return mLoader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor only reveals the empty view, and the adapter keeps whatever
        // cursor it already had.
        if(cursor != null && cursor.getCount() > 0){
            emptyView.setVisibility(View.GONE);
            notifyAdapter.swapCursor(cursor);
        }else{
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader resets, so the list stops using data the
        // loader no longer provides.
        notifyAdapter.swapCursor(null);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean handleBackPressed() {
        // Opened through show(): back removes this page. Opened any other way: back moves to the
        // next fragment in the flow.
        if (loaded) {
            removeFragment(getFragmentManager());
        } else {
            showNextFragment();
        }
        return true;
    }
}
