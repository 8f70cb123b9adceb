/*
 * Shows an upgrade dialog for a version check result and drives the download of the new package.
 * show builds and displays the dialog, keeps its views in fields, and wires the upgrade button to
 * start a DownloadStore download. Progress, success and failure come back through the
 * RemoteResultTask callback and are applied via postToMain. Success fills the bar and closes the
 * dialog; failure switches the bar to the failure drawable and re-enables the button as a retry.
 * Each show replaces the dialog and every view field, so only the latest dialog gets updated.
 */
package com.velnetec.edu.mate.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.store.DownloadStore;
import com.velnetec.platform.log.ZLog;

import retrofit.CheckVerApi;

import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.GuideStore;
import app.fragment.PermissionHelper;
import app.fragment.TaskExecutor;

public class UpgradeView {
    private static final String TAG = "UpgradeView";
    private ProgressBar progressBar;
    private TextView descView;
    private Button upgradeButton;
    private TextView versionView;
    private SafeDialog dialog;
    private ImageView finishIcon;

    public void dismiss() {
        // A null dialog means nothing is showing. The field is cleared only when dismiss returns
        // normally.
        if (dialog != null) {
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Throwable ignored) {
                ZLog.e(TAG, ignored.toString());
            }
        }
    }

    public void show(final Activity activity, final CheckVerApi.CheckVerResult result) {
        // createDialog must run first because it fills the view fields used below, and it already
        // shows the dialog.
        dialog = createDialog(activity);
        versionView.setText(result.data.ver);
        descView.setText(result.data.intro);
        upgradeButton.setOnClickListener(v -> {

            upgradeButton.setText(R.string.upgrade_now);
            if (!PermissionHelper.isStorageGranted()) {
                // The permission request is started but not waited on; the download begins right
                // after, within the same click.
                PermissionHelper.requestStoragePermission(activity);
            }
            // Setting the normal drawable again undoes the failure drawable left by a previous
            // failed attempt, so a retry looks like a fresh run.
            Drawable drawable = DeviceInfo.getContext().getResources().getDrawable(R.drawable.download_progress);
            progressBar.setProgressDrawableTiled(drawable);
            progressBar.setVisibility(View.VISIBLE);
            // The button is then disabled until showRetryState re-enables it after a failure; on
            // success the dialog closes instead.
            startDownload(result, dialog);

            // set button state
            upgradeButton.setEnabled(false);
        });
    }

    private SafeDialog createDialog(Activity activity) {
        final SafeDialog dialog = new SafeDialog(activity, R.style.common_dialog);
        dialog.setContentView(R.layout.upgrade_view);
        dialog.findViewById(R.id.upgrade_close).setOnClickListener(v -> {
            // Closing records the current time through GuideStore.setRemindTime before dismissing.
            GuideStore.setRemindTime(Clock.now());
            dialog.dismiss();
        });
        progressBar = dialog.findViewById(R.id.upgrade_progress);
        Drawable drawable = DeviceInfo.getContext().getResources().getDrawable(R.drawable.download_progress);
        progressBar.setProgressDrawableTiled(drawable);
        descView = dialog.findViewById(R.id.upgrade_des);
        finishIcon = dialog.findViewById(R.id.download_finish);
        upgradeButton = dialog.findViewById(R.id.upgrade_now);
        versionView = dialog.findViewById(R.id.upgrade_ver);
        dialog.show();
        return dialog;
    }

    private void startDownload(CheckVerApi.CheckVerResult result, final SafeDialog dialog) {
        // An empty download URL fails at once without contacting DownloadStore.
        if (TextUtils.isEmpty(result.data.downUrl)) {
            onDownloadFailed();
            return;
        }
        Flux.handleForCallback(DownloadStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object obj) {
                if (obj instanceof Integer) {
                    int result = (int) obj;
                    // Only the Integer 1 counts as success; any other value or type falls through
                    // to the failure state.
                    if (result == 1) {
                        // download success
                        TaskExecutor.getInstance().postToMain(() -> {
                            progressBar.setProgress(100);
                            descView.setVisibility(View.GONE);
                            finishIcon.setVisibility(View.VISIBLE);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }

                }
                onDownloadFailed();

            }

            @Override
            public void onError(Throwable throwable) {
                onDownloadFailed();
            }

            @Override
            public void onIntermediate(Object obj) {
                // report progress
                if (obj instanceof Integer) {
                    int progress = (int) obj;
                    // Progress goes through postToMain like the other results.
                    postProgress(progress);
                }
            }
        }, result.data);
    }

    private void postProgress(int progress) {
        TaskExecutor.getInstance().postToMain(() -> {
            // update progress
            updateProgress(progress);
        });
    }

    private void updateProgress(int progress) {
        // Zero is skipped: a report of 0 leaves the bar at its previous value rather than
        // resetting it.
        if (progress != 0) {
            progressBar.setProgress(progress);
        }
    }

    private void onDownloadFailed() {
        TaskExecutor.getInstance().postToMain(this::showRetryState);
    }

    private void showRetryState() {
        Drawable drawable = DeviceInfo.getContext().getResources().getDrawable(R.drawable.download_progress_fail);
        progressBar.setProgressDrawableTiled(drawable);
        upgradeButton.setEnabled(true);
        upgradeButton.setText(R.string.retry);
    }
}
