/*
 * Resolves the store class from its argument on attach and titles the view with the class's simple
 * name. It then starts a loader that yields a map from store classes to values, and shows this
 * class's value as text. The lifecycle order matters: storeClass is set in onAttach before
 * onActivityCreated and onCreateLoader read it.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.emm.framework.R;
import com.gardatia.emm.framework.flux.FluxFactoryStore;

import java.util.Collections;
import java.util.Map;

/**
 * Shows the current value of the store whose class is named by the store_name argument.
 */
public class DebugStoreFragment extends Fragment implements LoaderManager.LoaderCallbacks<Map<Class<?>, Object>> {

    public static final String STORE_NAME_ARG = "store_name";

    private static final int LOADER_ID = 1;

    private Class<?> storeClass;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A class name that cannot be found fails the attach, with ClassNotFoundException rethrown
        // as IllegalArgumentException.
        String storeName = getArguments().getString(STORE_NAME_ARG);
        try {
            storeClass = Class.forName(storeName);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_debug_store, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TextView titleView = (TextView) getView().findViewById(R.id.store_name);
        titleView.setText(storeClass.getSimpleName());

        // Loader ids are scoped to this fragment's own loader manager, so every store fragment can
        // use id 1 without clashing.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Map<Class<?>, Object>> onCreateLoader(int id, Bundle args) {
        // The loader is asked only for this fragment's single store class.
        return new FluxFactoryStore(Collections.singleton(storeClass));
    }

    @Override
    public void onLoadFinished(Loader<Map<Class<?>, Object>> loader, Map<Class<?>, Object> data) {
        // If the map has no value for the class, or holds null, the value text is left as inflated
        // from the layout.
        Object storeValue = data.get(storeClass);
        if (storeValue != null) {
            TextView titleView = (TextView) getView().findViewById(R.id.store_value);
            titleView.setText(ObjectUtils.toDisplayString(storeValue));
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<Class<?>, Object>> loader) {
    }
}
