/*
 * Decides which screen the app shows at start and inside the home tabs, based on stored user,
 * role, binding and permission state. showRootFragment and showHomeFragment resolve a fragment
 * class on a background AsyncTask and instantiate it there. They add it on the main thread in
 * onPostExecute and restart MainActivity if that fails. The create methods pick the fragment for
 * each home tab, the navigate methods replace the current screen, and refreshFragments calls
 * onPrimaryAction on each attached fragment that implements ActionCallback.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.velnetec.edu.mate.activity.MainActivity;
import com.velnetec.platform.log.ZLog;

import java.util.List;

public class FragmentRouter {
    private static final String TAG = "FragmentNavigate";

    @android.support.annotation.WorkerThread
    private static Class<? extends BaseFragment> resolveHomeView() {
        if (TextUtils.isEmpty(UserConfigStore.getUeid())) {
            return RegisterFragment.class;
        }
        if (UserConfigStore.isServerBind()) {
            if (!PermissionHelper.isAppsManagerReady()) {
                return UsageGuideFragment.class;
            }
            return HomeFragment.class;
        }
        if (!TextUtils.isEmpty(RoleStore.getUid())
                && !GuideStore.isParentLogin()) {
            return ParentLoginFragment.class;
        }
        if (!RoleStore.isRoleFinish()) {
            return SelectRoleFragment.class;
        }
        if (!RoleStore.isParent() && !PermissionHelper.isAppsManagerReady()) {
            return UsageGuideFragment.class;
        }
        ZLog.c(TAG, "getHomeShowView");
        return HomeFragment.class;
    }

    private static Class<? extends BaseFragment> resolveRootView() {
        // Until every special permission is enabled, PermissionFragment is shown and none of the
        // home routing runs.
        if (PermissionHelper.isAllSpecialEnabled()) {
            return resolveHomeView();
        }
        return PermissionFragment.class;
    }

    @SuppressLint("StaticFieldLeak")
    public static void showRootFragment(final FragmentManager fm) {
        AsyncTask<Void, Void, BaseFragment> task = new AsyncTask<Void, Void, BaseFragment>() {
            @Override
            protected BaseFragment doInBackground(Void... voids) {
                BaseFragment fragment = null;
                try {
                    Class<? extends BaseFragment> clz = resolveRootView();
                    // newInstance needs a public no-argument constructor. Any failure is logged,
                    // and null goes on to onPostExecute.
                    fragment = clz.newInstance();
                } catch (Throwable e) {
                    ZLog.e(TAG, e.toString());
                }
                return fragment;
            }

            @Override
            protected void onPostExecute(BaseFragment s) {
                try {
                    // When doInBackground returned null, this call throws NullPointerException.
                    // The catch then logs it and restarts MainActivity, so the user is not left on
                    // an empty screen.
                    s.addFragment(fm);
                } catch (Throwable e) {
                    ZLog.e(TAG, e.toString());
                    MainActivity.restart();
                }
            }
        };
        TaskExecutor.getInstance().executeTask(task);
    }

    @SuppressLint("StaticFieldLeak")
    public static void showHomeFragment(final FragmentManager fm, final int index) {
        AsyncTask<Void, Void, BaseFragment> task = new AsyncTask<Void, Void, BaseFragment>() {
            @Override
            protected BaseFragment doInBackground(Void... voids) {
                BaseFragment fragment = null;
                try {
                    Class<? extends BaseFragment> clz = resolveHomeView();
                    fragment = clz.newInstance();
                } catch (Throwable e) {
                    ZLog.e(TAG, e.toString());
                }
                return fragment;
            }

            @Override
            protected void onPostExecute(BaseFragment s) {
                try {
                    // Only HomeFragment receives the tab index, which its addFragment reads from
                    // param[0] as the tab to open first.
                    if (s instanceof HomeFragment) {
                        s.addFragment(fm, index);
                    } else {
                        s.addFragment(fm);
                    }
                } catch (Throwable e) {
                    ZLog.e(TAG, e.toString());
                    MainActivity.restart();
                }
            }
        };
        TaskExecutor.getInstance().executeTask(task);
    }

    /**
     * For a parent, having children or not being logged in gives the app list; a logged-in parent
     * without children gets the introduction. A child on an unbound device gets the unbound
     * records screen. A bound child gets records on a special channel and the app list otherwise.
     */
    public static BaseFragment createRootFragment() {
        if (RoleStore.isParent()) {
            if (GuideStore.hasChildren() || !GuideStore.isParentLogin()) {
                return new AppListFragment();
            } else {
                return new AppIntroducePFragment();
            }
        } else {
            if (!UserConfigStore.isServerBind()) {
                return new AppRecordsUnbindFragment();
            }
            if (ChannelDetector.isSpecialChannel()) {
                return new AppRecordsFragment();
            } else {
                return new AppListFragment();
            }
        }
    }

    /**
     * A parent's login or a child's server binding selects AgreementFragment; without it the
     * invite screen is shown.
     */
    public static BaseFragment createNavFragment() {
        if (RoleStore.isParent()) {
            if (GuideStore.isParentLogin()) {
                return new AgreementFragment();
            } else {
                return new AgreementInviteFragment();
            }
        } else {
            if (UserConfigStore.isServerBind()) {
                return new AgreementFragment();
            } else {
                return new AgreementInviteFragment();
            }
        }
    }

    public static BaseFragment createSettingsFragment() {
        if (RoleStore.isParent()) {
            return new ParentMineFragment();
        }
        return new MineFragment();
    }

    /**
     * step is forwarded only to ParentLoginFragment; the other branches replace the screen without
     * it.
     */
    public static void navigateToPermission(FragmentManager fm, int step) {
        if (RoleStore.isParent()) {
            if (GuideStore.isParentLogin()) {
                new AppIntroduceFragment().replaceFragment(fm);
            } else {
                new ParentLoginFragment().replaceFragment(fm, step);
            }
        } else {
            new BindQrFragment().replaceFragment(fm);
        }
    }

    public static void navigateToGeneralPermission(FragmentManager fm) {
        new AppIntroduceFragment().replaceFragment(fm);
    }

    public static void refreshFragments(FragmentManager fm) {
        try {
            // Any Throwable while listing or calling the fragments is only logged, so a failing
            // callback ends the loop without reaching the caller.
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof ActionCallback) {
                    ((ActionCallback) fragment).onPrimaryAction();
                }
            }
        } catch (Throwable e) {
            ZLog.c(TAG, e.toString());
        }
    }

    public static BaseFragment createDefaultFragment() {
        return new WeeklyReportFragment();
    }
}
