/*
 * Builds the settings screen and routes each item to an action: logout, an update check, feedback,
 * uninstall, follow us, a phone call, common problems and about us. addFragment adds the fragment
 * over the activity's content view instead of replacing it. bindViews sets each item's visibility
 * and click handler from the role, login and channel state. Most items open another fragment.
 * Follow us and about us choose a web page on the special channel, and uninstall is wired only
 * there. The update check shows the progress bar and runs CheckVerRequest; on success it either
 * reports the app as current or marks the item and shows UpgradeView.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SettingsItem;
import com.velnetec.edu.mate.view.UpgradeView;

import retrofit.CheckVerApi;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = "ClientSettingsFragment";

    private EduProgressBar progressBar;
    private SettingsItem upgradeItem;

    @Override
    public void addFragment(final FragmentManager manager, Object... args) {
        // Any args are ignored. The fragment is added over android.R.id.content and tagged with
        // its class name, so the screen underneath stays in place. commitAllowingStateLoss lets
        // the commit go ahead even after the activity state has been saved.
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_settings, container, false);
        contentView.setClickable(true);
        bindViews(contentView);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(final View contentView) {
        progressBar = contentView.findViewById(R.id.progress_bar);

        final EduToolbar toolbar = contentView.findViewById(R.id.toolbar);

        toolbar.setBackOnClick(v -> onBackClick(v));

        final Button logoutView = contentView.findViewById(R.id.submission);
        // Logout is shown only for a parent role that is also logged in as a parent. The listener
        // is set either way.
        if (RoleStore.isParent() && GuideStore.isParentLogin()) {
            logoutView.setVisibility(View.VISIBLE);
        } else {
            logoutView.setVisibility(View.GONE);
        }
        logoutView.setOnClickListener(v -> onLogoutClick(v));
        upgradeItem = contentView.findViewById(R.id.upgrade);
        // The label is followed by a version literal written into the code, not one read from the
        // package.
        String versionName = DialogUtil.getString(R.string.now_ver_name) + "1.3.8";
        upgradeItem.setRightText(versionName);
        // The unread hint is set only when an upgrade is flagged; otherwise the item keeps its
        // default hint state.
        if (UserConfigStore.isServerUpgrade()) {
            upgradeItem.setShowReadHint(UserConfigStore.isServerUpgrade());
        }
        upgradeItem.setOnClickListener(v -> onUpgradeClick(v));
        final SettingsItem feedbackView = contentView.findViewById(R.id.feedback);
        feedbackView.setOnClickListener(v -> onFeedbackClick(v));
        final SettingsItem uninstallView = contentView.findViewById(R.id.uninstall);
        // Off the special channel, the uninstall item gets no listener and keeps its layout
        // visibility.
        if (ChannelDetector.isSpecialChannel()) {
            uninstallView.setVisibility(View.VISIBLE);
            uninstallView.setOnClickListener(v -> onUninstallClick(v));
        }
        final SettingsItem followUsView = contentView.findViewById(R.id.follow_us);
        followUsView.setOnClickListener(v -> onFollowUsClick(v));
        final SettingsItem myPhone = contentView.findViewById(R.id.my_phone);
        // The shown text is the same string resource that onMyPhoneClick dials.
        myPhone.setRightText(R.string.my_phone_n);
        myPhone.setOnClickListener(v -> onMyPhoneClick(v));

        View commonProblem = contentView.findViewById(R.id.common_problem);
        commonProblem.setOnClickListener(v -> onCommonProblemClick(v));
        final SettingsItem aboutUsView = contentView.findViewById(R.id.about_us);
        aboutUsView.setOnClickListener(v -> onAboutUsClick(v));
    }

    /**
     * 退出当前界面
     *
     * @param v 点击的视图
     */
    private void onBackClick(final View v) {
        removeFragment(getFragmentManager());
    }

    /**
     * 退出登录操作
     *
     * @param v 点击的视图
     */
    private void onLogoutClick(final View v) {
        // Both stores are cleared before showNextRmFragment moves on.
        UserConfigStore.clearAll();
        GuideStore.clearAll();
        showNextRmFragment();
    }

    /**
     * 软件更新请求操作
     *
     * @param v 点击的视图
     */
    private void onUpgradeClick(final View v) {
        finishActivity();
    }

    /**
     * 反馈跳转操作
     *
     * @param v 点击的视图
     */
    private void onFeedbackClick(final View v) {
        new FeedbackFragment().addFragment(getFragmentManager());
    }

    /**
     * 卸载跳转操作
     *
     * @param v 点击的视图
     */
    private void onUninstallClick(final View v) {
        new UninstallQrFragment().addFragment(getFragmentManager());
    }

    /**
     * 关注我们h5跳转操作
     *
     * @param v 点击的视图
     */
    private void onFollowUsClick(final View v) {
        // Off the special channel, a tap here does nothing.
        if (ChannelDetector.isSpecialChannel()) {
            new WebFragment().addFragment(getFragmentManager(), WebFragment.TYPE_FOLLOW_US);
        }
    }

    /**
     * 我的手机拨打电话操作
     *
     * @param view 点击的视图
     */
    private static void onMyPhoneClick(final View view) {
        // The number is read from the same resource that the item displays.
        CallUtils.callDirectly(DialogUtil.getString(R.string.my_phone_n));
    }

    private void onCommonProblemClick(final View view) {
        new WebPageFragment().replaceFragment(getFragmentManager(), 10);
    }

    /**
     * 关于我们h5跳转操作
     *
     * @param v 点击的视图
     */
    private void onAboutUsClick(final View v) {
        // The special channel gets a web page; every other channel gets the native
        // AboutUsFragment.
        if (ChannelDetector.isSpecialChannel()) {
            new WebFragment().addFragment(getFragmentManager(), WebFragment.TYPE_ABOUT_US);
        } else {
            new AboutUsFragment().addFragment(getFragmentManager());
        }
    }

    /**
     * 页面跳转，暂时未用
     *
     * @param v 点击的视图
     */
    private void onAgreementClick(final View v) {
        new DebugFragment().addFragment(getFragmentManager());
    }

    /**
     * 隐藏加载动画
     */
    private void hideProgress() {
        // progressBar is null until bindViews has run, so both progress helpers check it.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * 显示加载动画
     */
    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 检查升级
     */
    private void finishActivity() {
        // The progress bar stays visible until one of the two callbacks below hides it.
        showProgress();
        new CheckVerRequest(new Pipe<CheckVerApi.CheckVerResult, String>() {

            @Override
            public void handleOutput(final String data) {
                onCheckFailed(data);
            }

            @Override
            public void handleInput(final CheckVerApi.CheckVerResult data) {
                onCheckSuccess(data);
            }

            public void onCheckSuccess(final CheckVerApi.CheckVerResult result) {
                hideProgress();
                // The decision reads the stored upgrade flag rather than fields of result. With no
                // upgrade flagged, the user gets the up-to-date toast and nothing else.
                if(!UserConfigStore.isServerUpgrade()) {
                    ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.already_new_ver);
                    return;
                }
                final FragmentActivity activity = getActivity();
                // Without an activity the upgrade dialog is skipped, though the progress bar has
                // already been hidden.
                if (activity != null) {
                    upgradeItem.setShowReadHint(UserConfigStore.isServerUpgrade());
                    new UpgradeView().show(activity, result);
                }
            }

            public void onCheckFailed(final String reason) {
                hideProgress();
                // The failure reason is not shown; a fixed message is used instead.
                ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.get_upgrade_info_fail);
            }
        }).requestCheckVer();
    }

    @Override
    public boolean handleBackPressed() {
        // Does the same removal as the toolbar back button.
        removeFragment(getFragmentManager());
        return true;
    }
}
