/*
 * Shows a floating page with a QR code for an app audit URL, built on SuspensionView. setData or
 * setAudioUrl stores the URL and calls show, and the bindData override fills the views through
 * showAudio. confirmAudio reports an approval once for the stored URL and hides the page, while
 * the confirm button only hides it. setAudioUrl and confirmAudio lock on the same instance, and
 * the volatile field lets getAudioUrl read the URL without the lock.
 */
package com.velnetec.edu.mate.view;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;

import app.fragment.DeviceInfo;
import app.fragment.DialogUtil;
import app.fragment.TaskExecutor;
import app.fragment.UnlockUtils;

/**
 * 应用审核二维码
 */
public class AppAudioQrPage extends SuspensionView<String> {
    private Button confirmButton;
    private TextView appNameText;
    private ImageView qrImage;
    /*
     * 应用审核的appUrl
     * */
    private volatile String audioUrl;

    @Override
    protected void bindData(String audioUrl) {
        showAudio(audioUrl);
    }

    public void setData(String audioUrl) {
        setAudioUrl(audioUrl);
    }

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.activity_app_audio, null);
    }

    //线程安全
    public synchronized void setAudioUrl(String aUrl) {
        audioUrl = aUrl;
        show(audioUrl);
    }

    /**
     * Calls the base bindData first. It then draws the QR bitmap for the URL, wires the confirm
     * button, schedules DialogUtil.onAuditPageShown 300 ms later through TaskExecutor, and labels
     * the page with the app name from AppPkgInfoUtils.
     */
    protected void showAudio(String audioUrl) {
        super.bindData(audioUrl);
        //显示二维码
        Bitmap bitmap = UnlockUtils.createAuditQrCode(audioUrl);
        qrImage.setImageBitmap(bitmap);
        confirmButton.setOnClickListener(this::onConfirmClick);

        TaskExecutor.getInstance().postDelayed(AppAudioQrPage::detachView, 300);
        appNameText.setText(AppPkgInfoUtils.getAppLabel(audioUrl));
    }

    /**
     * Hides the page without reporting approval and leaves audioUrl set, so a later
     * confirmAudio(true) still reports it.
     */
    private void onConfirmClick(View aView) {
        hide();
        appNameText = null;
    }

    private static void detachView() {
        DialogUtil.onAuditPageShown();
    }

    @Override
    protected void bindViews(View aView) {
        qrImage = (ImageView) aView.findViewById(R.id.qr_app_audio);
        confirmButton = (Button) aView.findViewById(R.id.app_audio_determine);
        appNameText = (TextView) aView.findViewById(R.id.audio_app_name);
    }

    //审核通过回调
    public synchronized void confirmAudio(boolean isAdopt) {
        // A rejection or an already cleared URL does nothing. Clearing audioUrl after reporting
        // turns a repeated approval into a no-op.
        if (isAdopt && !TextUtils.isEmpty(audioUrl)) {
            DialogUtil.onAuditApproved(audioUrl);
            audioUrl = null;
            super.hide();
        }
    }

    public String getAudioUrl() {
        return audioUrl;
    }
}
