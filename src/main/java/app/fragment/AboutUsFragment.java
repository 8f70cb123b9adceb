/*
 * Shows a static about page as a fragment added over the activity's android.R.id.content and
 * tagged with its class name; the toolbar's back button and a back press both go to
 * handleBackPressed, which removes it.
 */
package app.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;

/**
 * 关于我们
 */

public class AboutUsFragment extends BaseFragment{




    @Override
    public void addFragment(FragmentManager fragmentManager, Object... params) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the add can then be lost when that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
    @Override
    @android.support.annotation.Nullable
    public  View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup
            container, @android.support.annotation.Nullable Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_about_us, container, false);
        // A clickable root consumes touches, so taps do not reach the views beneath this page.
        view.setClickable(true);
        EduToolbar mToolbar = (EduToolbar) view.findViewById(R.id.toolbar);
        mToolbar.setBackOnClick(v -> onBackClick(v));
        return view;
    }

    private void onBackClick(@SuppressWarnings("unused") View v) {
        handleBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }
}
