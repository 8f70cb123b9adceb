/*
 * Shows a settings guide screen with one row per permission: usage access, overlay, autostart,
 * location, call log, notifications, and a popup-page row that is filled in only on Xiaomi
 * devices. Each row has a button that opens the matching system settings page or runtime request,
 * and a button that plays a tutorial picked by number. The fragment adds itself over
 * android.R.id.content and refreshes PermissionAdaptManager in onCreate, before its rows are
 * built. The toolbar back icon and system back both remove it, and the help icon opens a dialog
 * that cannot be cancelled and shows a hotline number. When a location or call-log request
 * returns, the permission is checked again, and both callbacks show a toast and open permission
 * settings without looking at their boolean.
 */
package app.fragment;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.edu.mate.view.SettingsGuideItem;

import java.util.Arrays;
import java.util.List;

/**
 * admin权限引导
 */
public class PermissionAdminFragment extends BaseFragment {

    /**
     * Adds this fragment on top of the activity's content root, tagged with its class name; the
     * varargs are not used. commitAllowingStateLoss lets the add go through even after the
     * activity has saved its state, but such an add is lost if that state is later restored.
     */
    @Override
    public void addFragment(FragmentManager fm, Object... param) {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate, so the refresh is issued before onCreateView inflates and wires the
        // rows.
        PermissionAdaptManager.getInstance().refresh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_admin, container, false);
        // A clickable root consumes touches, so taps do not reach views of the screen underneath;
        // this matters because the fragment is added over the content root instead of replacing
        // what is there.
        view.setClickable(true);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        // 标题 返回点击
        EduToolbar eduToolbar = view.findViewById(R.id.toolbar);
        eduToolbar.setRightIcon(R.mipmap.permission_help);
        eduToolbar.setBackOnClick(this::onBackClick);
        eduToolbar.setRightOnclick(this::onHelpClick);
        // 未授权应用使用统计权限
        SettingsGuideItem usageAdminItem = view.findViewById(R.id.request_app_usage);
        // Static method references are used for handlers that need no fragment state, and instance
        // references for those that need getFragmentManager or getActivity.
        usageAdminItem.settingsGoClick(PermissionAdminFragment::onUsageSettingsClick);
        usageAdminItem.setPermissionText(R.string.usage_text);
        usageAdminItem.setPermissionDes(R.string.usage_text_des);
        usageAdminItem.setPlayVideoClickListener(this::onUsageAuthClick);

        // 悬浮窗
        SettingsGuideItem overlayAdminItem = view.findViewById(R.id.request_suspension);
        overlayAdminItem.settingsGoClick(PermissionAdminFragment::onSuspensionSettingsClick);
        overlayAdminItem.setPermissionText(R.string.suspension_text);
        overlayAdminItem.setPermissionDes(R.string.suspension_text_des);
        overlayAdminItem.setPlayVideoClickListener(this::onSuspensionAuthClick);

        // 关闭软件自动启动
        SettingsGuideItem bootItem = view.findViewById(R.id.request_from_boot);
        bootItem.settingsGoClick(PermissionAdminFragment::onBootSettingsClick);
        bootItem.setPermissionText(R.string.from_boot_text);
        bootItem.setPermissionDes(R.string.from_boot_text_des);
        bootItem.setPlayVideoClickListener(this::onBootAuthClick);

        // 设备定位
        SettingsGuideItem locationAdminItem = view.findViewById(R.id.permission_location);
        locationAdminItem.settingsGoClick(this::onLocationSettingsClick);
        locationAdminItem.setPermissionText(R.string.permission_location_admin);
        locationAdminItem.setPermissionDes(R.string.permission_location_des);
        locationAdminItem.setPlayVideoClickListener(this::onLocationAuthClick);

        // 通话记录权限
        SettingsGuideItem callsAdminItem = view.findViewById(R.id.permission_calls);
        callsAdminItem.settingsGoClick(this::onCallsSettingsClick);
        callsAdminItem.setPermissionText(R.string.permission_calls_admin);
        callsAdminItem.setPermissionDes(R.string.permission_calls_des);
        callsAdminItem.setPlayVideoClickListener(this::onCallsAuthClick);

        // 弹出页面
        SettingsGuideItem popupItem = view.findViewById(R.id.request_popup_page);
        // The popup row's handlers and texts are set only on Xiaomi; on other devices the row
        // keeps the visibility the layout gives it and has no handlers. It reuses the overlay
        // description string.
        if (DeviceInfo.isXiaomi()) {
            popupItem.setVisibility(View.VISIBLE);
            popupItem.settingsGoClick(PermissionAdminFragment::onPopupSettingsClick);
            popupItem.setPermissionText(R.string.popup_page_text);
            popupItem.setPermissionDes(R.string.suspension_text_des);
            popupItem.setPlayVideoClickListener(this::onPopupAuthClick);
        }

        // 通知权限
        SettingsGuideItem notificationAdminItem = view.findViewById(R.id.request_notification);
        notificationAdminItem.settingsGoClick(PermissionAdminFragment::onNotificationSettingsClick);
        notificationAdminItem.setPermissionText(R.string.notification_text);
        notificationAdminItem.setPermissionDes(R.string.notification_text_des);
        notificationAdminItem.setPlayVideoClickListener(this::onNotificationAuthClick);
    }

    /**
     * 退出引导
     *
     * @param view 返回图标
     */
    private void onBackClick(View view) {
        // Closes the guide the same way handleBackPressed does.
        removeFragment(getFragmentManager());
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
     * 打开应用使用情况访问权限设置
     *
     * @param view 点击的控件
     */
    private static void onUsageSettingsClick(View view) {
        PermissionHelper.openUsageAccessSettings();
    }


    /**
     * 应用使用统计权限授权教程
     *
     * @param view 点击的控件
     */
    private void onUsageAuthClick(View view) {
        // The number picks the tutorial: this screen passes 1 for usage access, 2 for overlay, 3
        // for autostart, 4 for popup, 5 for notifications and 1001 for location and call log. The
        // same numbers appear in PermissionFragment.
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
     * 关闭软件自动启动
     *
     * @param view 点击的控件
     */
    private static void onBootSettingsClick(View view) {
        PermissionHelper.openAutoStartSettings();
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
     * 设备定位
     *
     * @param view 点击的控件
     */
    private void onLocationSettingsClick(View view) {
        // The request goes through the host activity rather than the fragment;
        // onRequestPermissionsResult below reacts when a result naming ACCESS_FINE_LOCATION
        // reaches this fragment.
        PermissionHelper.requestLocationPermission(getActivity());
    }

    /**
     * 定位权限授权教程
     *
     * @param view 点击的控件
     */
    private void onLocationAuthClick(View view) {
        // Location and call log both pass 1001, so both rows play the same tutorial.
        VideoLauncher.showTutorial(getFragmentManager(), 1001);
    }

    /**
     * 通话记录
     *
     * @param view 点击的控件
     */
    private void onCallsSettingsClick(View view) {
        PermissionHelper.requestCallLogPermission(getActivity());
    }

    /**
     * 录制教程
     *
     * @param view
     */
    private void onCallsAuthClick(View view) {
        // Same tutorial number as the location row.
        VideoLauncher.showTutorial(getFragmentManager(), 1001);
    }

    /**
     * 弹出页面
     *
     * @param view 点击的控件
     */
    private static void onPopupSettingsClick(View view) {
        // The popup row has no dedicated page, so it opens the general permission settings, as the
        // two result callbacks below also do.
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
     * 通知权限
     *
     * @param view 点击的控件
     */
    private static void onNotificationSettingsClick(View view) {
        PermissionHelper.openNotificationSettings();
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
     * 打开失败弹框
     */
    private void showFailHelpDialog() {
        FragmentActivity activity = getActivity();
        // Returns without showing anything when the fragment is detached, since the dialog needs
        // an activity context.
        if (null == activity) {
            return;
        }
        SafeDialog phoneDialog = new SafeDialog(activity, R.style.common_dialog);
        phoneDialog.setContentView(R.layout.permission_fail_help);
        TextView textView1 = (TextView) phoneDialog.findViewById(R.id.server_call);
        TextView textView2 = phoneDialog.findViewById(R.id.fail_head);
        TextView textView3 = phoneDialog.findViewById(R.id.fail_reason);
        // The hotline string is a format pattern filled with the server phone number read from
        // UserConfigStore.
        String info = String.format(getString(R.string.fail_help_hot_line), UserConfigStore.getServerTel());
        textView1.setText(info);
        textView2.setText(R.string.go_settings_fail);
        textView3.setText(R.string.go_settings_fail_reason);
        // The close button is the only way out, because back-cancel and outside-touch dismissal
        // are both turned off below.
        phoneDialog.findViewById(R.id.fail_help_close).setOnClickListener((v) -> dismissDialog(phoneDialog, v));
        phoneDialog.setCancelable(false);
        phoneDialog.setCanceledOnTouchOutside(false);
        phoneDialog.show();
    }

    private static void dismissDialog(SafeDialog phoneDialog, View view) {
        phoneDialog.dismiss();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty permissions array, which Android delivers when the request is interrupted, is
        // skipped and triggers no check.
        if (null != permissions) {
            if (permissions.length > 0) {
                List<String> permissionsList = Arrays.asList(permissions);
                // Location is tested first, so a result that names both permissions only triggers
                // the location check.
                if (permissionsList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    PermissionRequester.checkLocationPermission(PermissionAdminFragment::onLocationResult);
                } else if (permissionsList.contains(Manifest.permission.READ_CALL_LOG)) {
                    PermissionRequester.checkCallLogPermission(PermissionAdminFragment::onCallLogResult);
                }
            }
        }
    }

    /**
     * Ignores locationEnabled: granted or not, it shows the same toast and opens permission
     * settings.
     */
    private static void onLocationResult(boolean locationEnabled) {
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.permission_open_unknown);
        PermissionHelper.openPermissionSettings();
    }

    /**
     * Ignores hasPermission in the same way as onLocationResult.
     */
    private static void onCallLogResult(boolean hasPermission) {
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.permission_open_unknown);
        PermissionHelper.openPermissionSettings();
    }

    @Override
    public boolean handleBackPressed() {
        // Returns true so the back press counts as handled once the fragment has been removed.
        removeFragment(getFragmentManager());
        return true;
    }
}
