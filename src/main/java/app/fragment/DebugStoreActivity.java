/*
 * Debug screen that adds one DebugStoreFragment per class from Flux.getStoreClasses, sorted by
 * simple name ignoring case. Each fragment is tagged with its class's full name. The intent action
 * is kept as the name of the store to show. On each resume the activity finds the fragment whose
 * tag matches that action and scrolls the content view to it after a delay.
 */
package app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ScrollView;

import com.gardatia.emm.framework.R;
import com.gardatia.emm.framework.flux.Flux;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DebugStoreActivity extends FragmentActivity {

    private static final String TAG = "DebugStoreActivity";

    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Sort the Class in name.
        Comparator<Class<?>> comparator = new Comparator<Class<?>>() {
            @Override
            public int compare(Class<?> o1, Class<?> o2) {
                return compareByName(o1, o2);
            }

            public int compareByName(Class<?> left, Class<?> right) {
                return String.CASE_INSENSITIVE_ORDER.compare(left.getSimpleName(), right.getSimpleName());
            }
        };

        // The classes are copied into a new list, so sorting does not reorder the collection Flux
        // returns.
        List<Class<?>> stores = new ArrayList<>();
        stores.addAll(Flux.getStoreClasses());

        Collections.sort(stores, comparator);

        for (Class<?> storeClass : stores) {
            // After recreation the fragment manager already holds fragments restored under these
            // tags, so existing ones are skipped instead of added twice.
            if (getSupportFragmentManager().findFragmentByTag(storeClass.getName()) != null) {
                continue;
            }
            Fragment fragment = new DebugStoreFragment();
            Bundle args = new Bundle();
            args.putString(DebugStoreFragment.STORE_NAME_ARG, storeClass.getName());
            fragment.setArguments(args);
            // The full class name is both the tag and the argument. That is what lets
            // scrollToCurrentFragment find a store by the intent action.
            fragmentTransaction.add(R.id.container_debug_store, fragment, storeClass.getName());
        }

        fragmentTransaction.commit();

        // commit only schedules the transaction, so the container view set here exists by the time
        // the fragments are added.
        setContentView(R.layout.activity_debug_store);

        action = getIntent().getAction();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume follows onNewIntent, so storing the new action makes that resume scroll to the
        // newly named store.
        action = intent.getAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        scrollToCurrentFragment();
    }

    private void scrollToCurrentFragment() {
        // An action that matches no fragment tag leaves the scroll position unchanged.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(action);
        if (fragment == null) {
            return;
        }

        final View target = fragment.getView();
        final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_content_view);

        // target.getTop is read when the posted task runs 500 ms later, not now, so the fragment's
        // laid-out position is used.
        TaskExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, target.getTop());
            }
        }, 500L);
    }
}
