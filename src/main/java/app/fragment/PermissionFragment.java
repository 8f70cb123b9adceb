/*
 * Guides the user through granting the app's special permissions, ticks each row as it becomes
 * done, and closes with a hint dialog once everything is done. initViews shows or hides rows by
 * device brand and channel, and gives each row a settings action and a tutorial. onResume calls
 * refreshStatus, which reads each permission again and updates the ticks. The popup and autostart
 * rows have no system check here, so they count as done once their settings button was pressed or
 * the row does not apply; bootDone and popupDone hold this. When isAllSpecialEnabled is true and
 * both flags are set, GuideStore is marked done and a dialog is shown whose dismissal removes the
 * fragment.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.mdm.MdmManager;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.edu.mate.view.SettingsGuideItem;

/**
 * 权限引导
 */
public class PermissionFragment extends BaseFragment {

    private static final String TAG = "PermissionFragment";
    private SettingsGuideItem usageItem;
    private SettingsGuideItem suspensionItem;
    private SettingsGuideItem devicesAdminItem;
    private SettingsGuideItem notificationItem;
    private SettingsGuideItem popupItem;
    private SettingsGuideItem bootItem;
    /**
     * Set to true when the autostart button is pressed, or when the row is hidden for a special
     * channel; nothing in this class sets it back to false.
     */
    private boolean bootDone = false;
    /**
     * Set to true when the popup button is pressed, or up front on devices that are neither Xiaomi
     * nor Vivo, so completion never waits on a row that has nothing to do.
     */
    private boolean popupDone = false;

    @Override
    public void addFragment(FragmentManager fm, Object... param) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionAdaptManager.getInstance().refresh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, container, false);

        // A clickable root stops taps from reaching the screen this fragment is added over.
        view.setClickable(true);
        // 标题点击事件
        EduToolbar eduToolbar = view.findViewById(R.id.toolbar);
        eduToolbar.setRightIcon(R.mipmap.permission_help);
        eduToolbar.setRightOnclick(this::onHelpClick);
        eduToolbar.setBackOnClick(this::onBackClick);
        initViews(view);
        return view;
    }

    /**
     * 帮助
     *
     * @param view 帮助图标
     */
    private void onHelpClick(View view) {
        showFailHelpDialog();
    }

    /**
     * The back icon takes the same path as the system back key.
     */
    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void initViews(View view) {
        ScrollView scrollView = view.findViewById(R.id.s_root);
        // 未授权应用使用统计权限
        usageItem = view.findViewById(R.id.request_app_usage);
        // The usage row gets handlers only while usage access is missing; refreshStatus still
        // updates its tick on every call either way.
        if (!PermissionHelper.isAppsManagerReady()) {
            usageItem.setVisibility(View.VISIBLE);
            usageItem.settingsGoClick(PermissionFragment::onUsageSettingsClick);
            usageItem.setPermissionDes(R.string.usage_text_des);
            usageItem.setPlayVideoClickListener(this::onUsageAuthClick);
        }
        // 悬浮窗
        suspensionItem = view.findViewById(R.id.request_suspension);
        suspensionItem.settingsGoClick(PermissionFragment::onSuspensionSettingsClick);
        suspensionItem.setPermissionDes(R.string.suspension_text_des);
        suspensionItem.setPlayVideoClickListener(this::onSuspensionAuthClick);

        //弹出页面
        popupItem = view.findViewById(R.id.request_popup_page);
        // Outside these brands popupDone starts true, which satisfies its part of the completion
        // test in refreshStatus.
        if (DeviceInfo.isXiaomi() || DeviceInfo.isVivo()) {
            popupItem.setVisibility(View.VISIBLE);
            popupItem.settingsGoClick(this::onPopupSettingsClick);
            popupItem.setPermissionDes(R.string.suspension_text_des);
            popupItem.setPlayVideoClickListener(this::onPopupAuthClick);
        } else {
            popupDone = true;
        }

        // 通知权限
        notificationItem = view.findViewById(R.id.request_notification);
        // Opens notification settings, then scrolls the list to the end; the lambda keeps the
        // ScrollView found at the top of initViews.
        notificationItem.settingsGoClick(o -> scrollToBottom(scrollView, o));
        notificationItem.setPermissionDes(R.string.notification_text_des);
        notificationItem.setPlayVideoClickListener(this::onNotificationAuthClick);

        // 设备管理器
        devicesAdminItem = view.findViewById(R.id.request_devices_admin);
        // The row is made visible only on the Hw channel, but its handlers are wired and its tick
        // refreshed on every channel.
        if (ChannelDetector.isHwChannel()) {
            devicesAdminItem.setVisibility(View.VISIBLE);
        }
        devicesAdminItem.settingsGoClick(this::onDevicesAdminClick);
        devicesAdminItem.setPermissionDes(R.string.devices_admin_text_des);
        devicesAdminItem.setPlayVideoClickListener(this::onDevicesAuthClick);

        // 关闭软件自动启动
        bootItem = view.findViewById(R.id.request_from_boot);
        // On special channels the row is hidden and counted as done at once, so the completion
        // check does not wait for it.
        if (ChannelDetector.isSpecialChannel()) {
            bootItem.setVisibility(View.GONE);
            bootDone = true;
        }
        bootItem.settingsGoClick(this::onBootClick);
        bootItem.setPermissionDes(R.string.from_boot_text_des);
        bootItem.setPlayVideoClickListener(this::onBootAuthClick);

    }

    /**
     * 打开应用使用情况访问权限设置
     *
     * @param view 点击的控件
     */
    private static void onUsageSettingsClick(View view) {
        PermissionHelper.openUsageAccessSettings();
    }

    /**
     * 使用情况授权教程
     *
     * @param view 点击的控件
     */
    private void onUsageAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 1);
    }


    /**
     * 打开开启后台弹出屏幕设置
     *
     * @param view 点击的控件
     */
    private static void onSuspensionSettingsClick(View view) {
        PermissionHelper.openOverlaySettings();
    }

    /**
     * 开启后台弹出屏幕权授权教程
     *
     * @param view 点击的控件
     */
    private void onSuspensionAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 2);
    }

    /**
     * 弹出页面
     *
     * @param view 点击的控件
     */
    private void onPopupSettingsClick(View view) {
        // The row counts as done as soon as it is tapped; the tick shows at the next onResume
        // after returning from settings.
        popupDone = true;
        // 跳入权限管理
        PermissionHelper.openPermissionSettings();
    }

    /**
     * 开启后台弹出界面授权教程
     *
     * @param view 点击的控件
     */
    private void onPopupAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 4);
    }

    /**
     * 打开通知权限
     *
     * @param scrollView ScrollView
     * @param view       点击的控件
     */
    private static void scrollToBottom(ScrollView scrollView, View view) {
        PermissionHelper.openNotificationSettings();
        //这个方法是直接到底部
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * 打开通知权限
     *
     * @param view 点击的控件
     */
    private void onNotificationAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 5);
    }

    /**
     * 设备管理器
     *
     * @param view View
     */
    private void onDevicesAdminClick(View view) {
        MdmManager.startAdmin(getActivity());
    }

    /**
     * 打开应用管理器授权教程
     *
     * @param view 点击的控件
     */
    private void onDevicesAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 6);
    }

    /**
     * 关闭软件自动启动
     *
     * @param view 点击的控件
     */
    private void onBootClick(View view) {
        //如果已开启了，就不会跳入了指定界面，那就直接视为完成了
        boolean opened = PermissionHelper.openAutoStartSettings();
        // bootDone is set whether or not a settings page opened. When none opened, no onResume
        // follows, so refreshStatus is called here to update the tick and possibly finish the
        // guide.
        bootDone = true;
        if (!opened) {
            refreshStatus();
        }
    }

    /**
     * 关闭软件自动启动权限授权教程
     *
     * @param view 点击的控件
     */
    private void onBootAuthClick(View view) {
        VideoLauncher.showTutorial(getFragmentManager(), 3);
    }


    /**
     * 打开失败弹框
     */
    private void showFailHelpDialog() {
        FragmentActivity activity = getActivity();
        if (null == activity) {
            return;
        }
        // Same dialog as in PermissionAdminFragment: a hotline number filled from UserConfigStore,
        // closed only by its close button.
        SafeDialog phoneDialog = new SafeDialog(activity, R.style.common_dialog);
        phoneDialog.setContentView(R.layout.permission_fail_help);
        TextView textView1 = (TextView) phoneDialog.findViewById(R.id.server_call);
        TextView textView2 = phoneDialog.findViewById(R.id.fail_head);
        TextView textView3 = phoneDialog.findViewById(R.id.fail_reason);
        String info = String.format(getString(R.string.fail_help_hot_line), UserConfigStore.getServerTel());
        textView1.setText(info);
        textView2.setText(R.string.go_settings_fail);
        textView3.setText(R.string.go_settings_fail_reason);
        phoneDialog.findViewById(R.id.fail_help_close).setOnClickListener((v) -> dismissDialog(phoneDialog, v));
        phoneDialog.setCancelable(false);
        phoneDialog.setCanceledOnTouchOutside(false);
        phoneDialog.show();
    }

    private static void dismissDialog(SafeDialog phoneDialog, View view) {
        phoneDialog.dismiss();
    }


    @Override
    public void onResume() {
        // Runs on every return from a settings page, before super.onResume, so ticks follow
        // whatever the user changed there.
        refreshStatus();
        super.onResume();
    }

    /**
     * 权限判定，修改对应控制权值
     */
    private void refreshStatus() {
        //所有权限都授权了，可以进入首页了
        if (PermissionHelper.isAllSpecialEnabled() && bootDone && popupDone) {
            // The guide is stored as done before the dialog shows. Because refreshStatus runs on
            // every resume and after onBootClick, the dialog can show again while all conditions
            // stay true and the fragment is still present.
            GuideStore.setGuide(true);
            showOpenedDialog();
        }
        // Ticks are updated after the completion check, on every call, whether or not the dialog
        // was shown.
        usageItem.setPermissionFinish(PermissionHelper.isAppsManagerReady());
        suspensionItem.setPermissionFinish(PermissionHelper.canDrawOverlays());
        notificationItem.setPermissionFinish(PermissionHelper.isNotificationListenerEnabled());
        devicesAdminItem.setPermissionFinish(MdmManager.isAdminActive2());
        popupItem.setPermissionFinish(popupDone);
        bootItem.setPermissionFinish(bootDone);
    }

    /**
     * 权限全部开启提示
     */
    private void showOpenedDialog() {
        // Dismissing the hint calls handleBackPressed, which removes this fragment.
        DialogUtil.showHintDialog(getActivity(), R.string.permission_opened_hint, new DialogUtil.OnDismissListener() {
            @Override
            public void dismiss() {
                handleBackPressed();
            }
        });
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }
}
