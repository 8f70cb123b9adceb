/*
 * Lists three runtime permissions (storage, location and calls), requests all of them from one
 * button and shows each result. onGrantClick locks the button and shows progress before
 * PermissionHelper.requestAllPermissions runs. The system answer arrives in
 * onRequestPermissionsResult, which has PermissionRequester check every permission and pass a
 * PermissionResult to onPermissionResult. That method restores the button, updates the three items
 * and hides the progress. lastClickTime carries state between taps so that a second tap soon after
 * the first opens a dialog that leads to the settings. When everything is granted, a success
 * dialog closes the screen after one second.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.BindNavigateWhite;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.NavigateStep;
import com.velnetec.edu.mate.view.PermissionItem;
import com.velnetec.edu.mate.view.SafeDialog;

@Deprecated
public class GeneralPermissionFragment extends BaseFragment {
    private final static String TAG = "GeneralPermissionFragment";
    /**
     * Start of the current click window, or 0 when no window is open. Only onGrantClick reads and
     * resets it.
     */
    private long lastClickTime = 0;

    private Button openAllButton;
    private EduProgressBar progressBar;
    private PermissionItem sdcardItem;
    private PermissionItem locationItem;
    private PermissionItem callsItem;

    @Override
    public void addFragment(FragmentManager fm, Object... param) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content, this, getClass().getName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionAdaptManager.getInstance().refresh();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_general_permission, container, false);
        final BindNavigateWhite navigate = (BindNavigateWhite) root.findViewById(R.id.navigate);
        navigate.setProgress(NavigateStep.Tow);
        root.setClickable(true);

        initViews(root);
        openAllButton.setOnClickListener(this::onGrantClick);
        return root;
    }

    private void onGrantClick(View view) {
        long currentTime = Clock.now();

        // The first tap, or the first tap after a reset, opens a window starting at that tap.
        if (lastClickTime == 0) {
            lastClickTime = currentTime;
        }
        // A tap more than 5000 ms after the window start opens a new window here, so it counts as
        // a fresh first tap.
        if (5000 < currentTime - lastClickTime) {
            lastClickTime = currentTime;
        }
        // Trace: a first tap at t=0 opens the window and sends the request. Once the button is
        // enabled again, a tap at t=2000 gives a gap of 2000, above 500, so the dialog shows and
        // the window resets to 0. A tap at t=300 would request again, and a tap at t=6000 starts a
        // new window and also requests.
        if (500 < currentTime - lastClickTime) {
            // 距上次点击 0.5~5 秒内再次点击，弹出关闭权限提示
            showCloseDialog();

            lastClickTime = 0;
            return;
        }

        // The button stays disabled with the color3 background until applyPermissionState restores
        // color1, so no second request goes out while one is in flight.
        openAllButton.setEnabled(false);
        openAllButton.setBackgroundColor(DeviceInfo.getContext().getResources()
                .getColor(R.color.color3));

        showProgress();

        PermissionHelper.requestAllPermissions(getActivity());
    }

    private void initViews(View root) {
        final EduToolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setRightIcon(R.mipmap.permission_help);
        toolbar.setRightOnclick(this::onHelpClick);
        toolbar.setBackOnClick(this::onBackClick);

        progressBar = (EduProgressBar) root.findViewById(R.id.progress_bar);
        sdcardItem = (PermissionItem) root.findViewById(R.id.permission_sdcard);
        locationItem = (PermissionItem) root.findViewById(R.id.permission_location);
        callsItem = (PermissionItem) root.findViewById(R.id.permission_calls);
        openAllButton = (Button) root.findViewById(R.id.permission_open_all);

        // Every item starts as not granted; the real states only appear after the first permission
        // result.
        sdcardItem.setPermissionName(R.string.permission_sdcard);
        sdcardItem.setPermissionDes(R.string.permission_sdcard_des);
        sdcardItem.setPermissionState(false);

        locationItem.setPermissionName(R.string.permission_location);
        locationItem.setPermissionDes(R.string.permission_location_des);
        locationItem.setPermissionState(false);

        callsItem.setPermissionName(R.string.permission_calls);
        callsItem.setPermissionDes(R.string.permission_calls_des);
        callsItem.setPermissionState(false);
    }

    private void onHelpClick(View view) {
        showFailHelpDialog();
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void applyPermissionState(PermissionResult result) {
        //recover
        if (openAllButton != null) {
            openAllButton.setEnabled(true);
            openAllButton.setBackgroundColor(DeviceInfo.getContext().getResources()
                    .getColor(R.color.color1));
        }

        if (sdcardItem != null) {
            sdcardItem.setPermissionState(result.sdcardGranted);
        }
        if (locationItem != null) {
            locationItem.setPermissionState(result.locationGranted);
        }
        if (callsItem != null) {
            callsItem.setPermissionState(result.callsGranted);
        }
        // Only a fully granted result clears the first-run flag and shows the success dialog.
        // Otherwise the user stays here with the three items updated.
        if (result.isAllGranted()) {
            GuideStore.setFirstGp(false);
            showSuccessDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and the grant arrays are not read. The state of all three permissions is
        // checked again and reported through onPermissionResult.
        PermissionRequester.checkAllPermissions(this::onPermissionResult);
    }

    private void onPermissionResult(PermissionResult result) {
        applyPermissionState(result);
        finishActivity();
    }

    private void finishActivity() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void showCloseDialog() {
        final SafeDialog dialog = createDialog();
        // createDialog may return null, in which case no dialog appears.
        if (null == dialog) {
            return;
        }
        dialog.setContentView(R.layout.close_permission);
        final LinearLayout settingsButton = (LinearLayout) dialog.findViewById(R.id.settings_play_video);
        settingsButton.setOnClickListener((view) -> onCloseDialogSettings(dialog, view));

        final Button openSettings = (Button) dialog.findViewById(R.id.go_open_settings);
        openSettings.setOnClickListener((v) -> onOpenSettingsClick(dialog, v));
        dialog.show();
    }

    private void onCloseDialogSettings(SafeDialog dialog, View view) {
        dialog.dismiss();
        VideoLauncher.show(getFragmentManager(), 1001);
    }

    private static void onOpenSettingsClick(SafeDialog dialog, View view) {
        PermissionHelper.openPermissionSettings();
        dialog.dismiss();
    }


    private void showFailHelpDialog() {
        final SafeDialog dialog = createDialog();
        if (null == dialog) {
            return;
        }
        dialog.setContentView(R.layout.permission_fail_help);
        View shutDown = dialog.findViewById(R.id.fail_help_close);
        shutDown.setOnClickListener((view) -> dismissDialog(dialog, view));
        TextView hot_line = (TextView) dialog.findViewById(R.id.server_call);
        // The help text is a format string that receives the stored server phone number.
        hot_line.setText(String.format(getString(R.string.fail_help_hot_line), UserConfigStore.getServerTel()));
        // Neither the back key nor a tap outside closes this dialog; only the close view does.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void dismissDialog(SafeDialog dialog, View view) {
        dialog.dismiss();
    }

    private void showSuccessDialog() {
        final SafeDialog dialog = createDialog();
        if (null == dialog) {
            return;
        }
        dialog.setContentView(R.layout.permission_general_success);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // After 1000 ms the dialog is dismissed and the fragment is removed through
        // handleBackPressed, with no user action needed.
        TaskExecutor.getInstance().postDelayed(() -> dismissSuccessDialog(dialog), 1000L);
    }

    private void dismissSuccessDialog(final SafeDialog dialog) {
        handleBackPressed();
        dialog.dismiss();
        handleBackPressed();
    }


    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }
}
