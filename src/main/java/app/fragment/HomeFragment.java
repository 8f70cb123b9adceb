/*
 * Main screen after setup: a ViewPager with three tabs and a matching bottom TabLayout, whose
 * titles and icons depend on whether the user is a parent. onCreate picks the tab resources,
 * requests camera or location permission and starts a device-info report. It also checks a remote
 * config value that can reset all stored role data, and looks for an app upgrade. onCreateView
 * then builds the tabs from those arrays and fills the pager with the fragments FragmentRouter
 * chooses, opening at the tab index handed to addFragment. The pager and the tab bar each follow
 * the other's selection.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.view.UpgradeView;

import java.util.ArrayList;
import java.util.List;

import retrofit.CheckVerApi;

public class HomeFragment extends BaseFragment {
    private static final String TAG = "HomeFragment";
    public static final int TAB_APP = 0, TAB_AGREEMENT = 1, TAB_ME = 2, TAB_ADMIN = 1;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private int[] tabTitles, tabIcons;
    private HomeFragmentAdapter pagerAdapter;
    /**
     * The dialog is created lazily inside the version-check callback, reused on later checks and
     * dismissed in onDestroyView.
     */
    private volatile UpgradeView versionDialog;
    /**
     * Tab to open first. addFragment sets it from param[0]; it stays 0 (TAB_APP) when no index was
     * passed.
     */
    private int initialTab;
    private List<BaseFragment> fragments = new ArrayList<>();//PagerAdapter 需要

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Device info is reported off the main thread every time the fragment is created.
        TaskExecutor.getInstance().runInBackground(HomeFragment::refreshData);
        // tabTitles and tabIcons must be set here, before onCreateView. initTabs loops over
        // tabIcons.length and indexes tabTitles with the same i, so both arrays must keep equal
        // length.
        if (RoleStore.isParent()) {
            tabTitles = new int[]{
                    R.string.menu_app,
                    R.string.menu_agreement,
                    R.string.administration,
            };
            tabIcons = new int[]{
                    R.drawable.tab_home_app_selector,
                    R.drawable.tab_home_agreement_selector,
                    R.drawable.tab_home_settings_selector,
            };

            if (!PermissionHelper.isCameraGranted()) {
                PermissionHelper.requestCameraPermission(getActivity(), 1);
            }
        } else {
            tabTitles = new int[]{
                    R.string.menu_app,
                    R.string.menu_agreement,
                    R.string.menu_me,
            };
            tabIcons = new int[]{
                    R.drawable.tab_home_app_selector,
                    R.drawable.tab_home_agreement_selector,
                    R.drawable.tab_home_me_selector,
            };

            if (!PermissionHelper.isLocationGranted()) {
                PermissionHelper.requestLocationPermission(getActivity());
            }
        }

        finishActivity();
        checkVersion();
    }

    private static void refreshData() {
        ReportActRequest.reportDeviceInfo();
    }

    @Override
    public void addFragment(FragmentManager fm, Object... param) {
        // An empty param array leaves initialTab unchanged, so the pager opens at tab 0. Storing
        // it before super.addFragment means it is set before onCreateView reads it.
        if (param.length > 0) {
            initialTab = (int) param[0];
        }
        super.addFragment(fm, param);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void finishActivity() {
        if (PromptHelper.isReminderDue()) {
            PromptHelper.promptIfNeeded(getFragmentManager());
        }
        // Unbound devices skip the remote config check.
        if (!UserConfigStore.isServerBind()) {
            return;
        }

        Flux.handleForCallback(ClientConfigStore.class,
                new RemoteResultTask() {
                    @Override
                    public void onSuccess(Object data) {
                        // Only an Integer result of 0 acts. If the device is still bound at
                        // callback time, the user, role and guide stores are cleared. In every 0
                        // case the role is marked unfinished and showNextRmFragment is called. Any
                        // other value, or an error, changes nothing.
                        if (data instanceof Integer) {
                            int nextRmStep = (int) data;
                            if (nextRmStep == 0) {
                                if (UserConfigStore.isServerBind()) {
                                    UserConfigStore.clearAll();
                                    RoleStore.clearAll();
                                    GuideStore.clearAll();
                                }
                                RoleStore.setRoleFinish(false);
                                showNextRmFragment();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                    }
                }, 1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        root.setClickable(true);
        initTabs(root);
        setupTabs();
        return root;
    }

    @Override
    public void onDestroyView() {
        if (versionDialog != null) {
            versionDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void setupTabs() {
        // The two listeners keep the bar and the pager in step: a swipe selects the tab, and a tab
        // tap moves the pager without animation.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // List.add(index, value) needs index at most size, so on a list that starts empty these
        // adds must keep the order 0, 1, 2.
        fragments.add(TAB_APP, FragmentRouter.createRootFragment());
        fragments.add(TAB_AGREEMENT, FragmentRouter.createNavFragment());
        fragments.add(TAB_ME, FragmentRouter.createSettingsFragment());
        pagerAdapter = new HomeFragmentAdapter(getFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // This is applied after setAdapter, because the pager has no pages to select before then.
        viewPager.setCurrentItem(initialTab);
    }

    private void initTabs(View root) {
        viewPager = (ViewPager) root.findViewById(R.id.home_view_page);
        tabLayout = (TabLayout) root.findViewById(R.id.home_bottom);
        final LayoutInflater inflater = LayoutInflater.from(DeviceInfo.getContext());

        for (int i = 0; i < tabIcons.length; ++i) {
            TabLayout.Tab tab = tabLayout.newTab();
            View custom = inflater.inflate(R.layout.item_home_bottom, null);
            tab.setCustomView(custom);

            TextView textTab = (TextView) custom.findViewById(R.id.txt_tab);
            textTab.setText(tabTitles[i]);

            ImageView imgTab = (ImageView) custom.findViewById(R.id.img_tab);
            imgTab.setImageResource(tabIcons[i]);
            tabLayout.addTab(tab);
        }

    }

    private void checkVersion() {
        CheckVerRequest request = new CheckVerRequest(new Pipe<CheckVerApi.CheckVerResult, String>() {
            @Override
            public void handleInput(CheckVerApi.CheckVerResult data) {
                // The query time is stored before any check, so it records every successful answer
                // even when no dialog follows.
                GuideStore.setQueryUpgrade(Clock.now());
                if (!UserConfigStore.isServerUpgrade()) {
                    return;
                }
                // The upgrade prompt is skipped for the rest of the day once the stored reminder
                // time falls on today.
                if (Clock.isToday(GuideStore.getRemindTime())) {
                    return;
                }
                FragmentActivity fa = HomeFragment.this.getActivity();
                // The callback can arrive after the fragment has left its activity, and then there
                // is nothing to show the dialog on.
                if (fa == null) {
                    return;
                }
                if (HomeFragment.this.versionDialog == null) {
                    HomeFragment.this.versionDialog = new UpgradeView();
                }
                // The reused dialog is dismissed before show so that it is not shown twice over.
                HomeFragment.this.versionDialog.dismiss();
                HomeFragment.this.versionDialog.show(fa, data);
            }

            @Override
            public void handleOutput(String data) {
            }
        });
        request.requestCheckVer();
    }

}
