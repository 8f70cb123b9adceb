/*
 * Shows the guardian's avatar, name and phone from stored values, and enables a permission button
 * while any permission or special setting is still off. The views are filled once right after
 * binding, then again through TaskExecutor when PermissionAdaptManager finishes loading its
 * config. finishActivity writes into fields that bindViews assigns, so bindViews must run first.
 */
package app.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduToolbar;

/**
 * 家长监护界面
 */

public class ParentalFragment extends BaseFragment {

    private CircleImageView avatarView;
    private TextView nameView;
    private TextView telView;
    private Button permissionButton;

    @Override
    public void addFragment(FragmentManager fm, Object... obj) {
        // Added over the activity's root content view instead of replacing it, and tagged by class
        // name; commitAllowingStateLoss does not throw if the activity has already saved its
        // state.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parental, container, false);

        // Consumes touches so taps do not fall through to the screen underneath, which stays in
        // place because this fragment is added on top of it.
        view.setClickable(true);

        bindViews(view);

        //请求配置信息
        PermissionAdaptManager.getInstance().loadConfig(new Pipe<Void, Void>() {
            @Override
            public void handleInput(Void response) {
                //刷新界面
                TaskExecutor.getInstance().post(() -> {
                    // The refresh is posted through TaskExecutor rather than run directly inside
                    // the config callback.
                    refresh();
                });

            }

            @Override
            public void handleOutput(Void errMsg) {
            }

            private void refresh() {
                finishActivity();
            }
        });

        // Fills the views at once from stored values, so the screen is not blank while the config
        // request is pending.
        finishActivity();

        return view;
    }

    private void finishActivity() {
        // Skipped once the fragment is detached, because the config callback can arrive after it
        // has left its activity.
        if (getActivity() != null) {
            //加载家长信息
            ImageLoader.load(GuideStore.getParentHeadImg(), avatarView);
            //家长名字
            nameView.setText(GuideStore.getParentName());
            //家长电话
            telView.setText(UserConfigStore.getParentTel());
            //权限未全部开启时按钮可用
            permissionButton.setEnabled(!PermissionHelper.hasAllPermissions() || !PermissionHelper.isAllSpecialEnabled());
        }
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setBackOnClick(this::onBackClick);

        avatarView = view.findViewById(R.id.right_icon);

        nameView = view.findViewById(R.id.parent_name);

        telView = view.findViewById(R.id.parent_tel);

        permissionButton = view.findViewById(R.id.open_permission);

        // In guide mode only the label changes; the click handler stays the same.
        if (GuideStore.isGuide()) {
            permissionButton.setText(R.string.check_permission);
        }

        permissionButton.setOnClickListener(this::onPermissionClick);

    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void onPermissionClick(View view) {
        // Before Android M (API 23) there are no runtime permissions, so a notice screen is added
        // instead of the permission flow.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            new NoticeFragment().addFragment(getFragmentManager());
            return;
        }

        // If every special setting is already on, the click only reports the opened state and
        // shows a success toast. Otherwise it swaps in the permission introduction screen.
        if (PermissionHelper.isAllSpecialEnabled()) {
            ReportActRequest.reportAct2("manage", "opened", null);
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.check_success);
            return;
        }
        new PermissionIntroduceFragment().replaceFragment(getFragmentManager());
    }

    @Override
    public boolean handleBackPressed() {
        // Always consumes the back press by removing this fragment.
        removeFragment(getFragmentManager());
        return true;
    }
}
