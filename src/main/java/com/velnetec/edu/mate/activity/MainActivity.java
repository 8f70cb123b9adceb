package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

import app.fragment.BaseFragment;
import app.fragment.DeviceInfo;
import app.fragment.FragmentRouter;
import app.fragment.TaskExecutor;

/**
 * The app's start: every screen is a fragment in android.R.id.content, chosen by
 * {@link FragmentRouter} from the stored state.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = "MainActivity";

    private static final String EXTRA_HOME_TAB = "home_tab";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen that removes itself last (the permission guide) hands on to the routed one;
        // looked at once the transaction is done, as a replace detaches the old screen first.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentDetached(FragmentManager fm, Fragment f) {
                        TaskExecutor.getInstance().post(() -> {
                            if (fm.getFragments().isEmpty()) {
                                FragmentRouter.showRootFragment(fm);
                            }
                        });
                    }
                }, false);
        if (savedInstanceState != null) {
            // The fragment manager restores the screens it had.
            return;
        }
        int tab = getIntent().getIntExtra(EXTRA_HOME_TAB, -1);
        if (tab >= 0) {
            FragmentRouter.showHomeFragment(getSupportFragmentManager(), tab);
        } else {
            FragmentRouter.showRootFragment(getSupportFragmentManager());
        }
    }

    @Override
    public void onBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.isVisible()) {
                if (((BaseFragment) fragment).handleBackPressed()) {
                    return;
                }
                break;
            }
        }
        super.onBackPressed();
    }

    /**
     * Requests made through the activity carry no fragment index, so every fragment hears them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((requestCode >> 16) != 0) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Starts over from the root screen when the chosen screen could not be shown. */
    public static void restart() {
        start(new Intent());
    }

    /** A new instance routes from the root; the current one is already finishing. */
    public static void showNextRmFragment() {
        start(new Intent());
    }

    /** A new instance opens the home screen at the given tab. */
    public static void retryHome(int tab) {
        start(new Intent().putExtra(EXTRA_HOME_TAB, tab));
    }

    private static void start(Intent intent) {
        Context context = DeviceInfo.getContext();
        intent.setClass(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
