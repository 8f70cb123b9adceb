/*
 * Shows a full-screen countdown overlay for either one app package or the whole device, chosen by
 * the key passed to show. show stores the key, end time, range text and mode in fields, then the
 * base class builds the view and calls bindData, which fills the hint texts and restarts the
 * embedded Countdown from those fields. The confirm button hides the overlay and sends an unlock
 * request for the key. The unlock button opens an UnlockView whose success callback hides this
 * overlay, and hiding this overlay also hides that UnlockView.
 */
package com.velnetec.edu.mate.view;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;

import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.UnlockRequester;
import app.fragment.UserConfigStore;

/**
 * 期限解除悬浮弹窗
 */
public class CountdownView extends SuspensionView<String> {

    private Countdown countdown;
    private final UnlockView unlockView;

    private String key;
    private boolean isLimitMode;
    private String rangeText;
    private long endTime;
    private boolean isDevices;

    private TextView rangeHint;
    private TextView hintName;
    private TextView motto;
    private final Countdown.CountdownEndListener listener;

    public CountdownView(Countdown.CountdownEndListener listener) {
        // The callback runs after a successful unlock, so unlocking the key also closes the
        // countdown behind it.
        this.unlockView = new UnlockView(() -> CountdownView.this.dismissView());
        this.listener = listener;
    }

    private void dismissView() {
        hide();
    }

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.activity_countdown, null);
    }

    @Override
    protected void bindData(String countdownAction) {
        // Only the key "devices" selects the device texts; any other key is treated as a package
        // name.
        if (isDevices) {
            detachView();
        } else {
            showAppHint(key);
        }
        // Stopping first means a repeated show while the overlay is visible restarts the countdown
        // from the new end time instead of leaving the old run going.
        if (countdown != null) {
            countdown.stop();
            countdown.start(endTime, isLimitMode, listener);
        }
    }

    /**
     * t 当前包名或者devices
     * endtime 倒计时
     * rangetext 时间描述 如：有效使用时间为18:30-20:30
     * mode 当前类型
     */
    public synchronized void show(String t, long endtime, String rangetext, int mode) {
        // Every field is set before super.show because bindData reads them later, either after the
        // attach or in the rebind that is posted when the overlay is already showing.
        key = t;
        this.isLimitMode = mode == 101;
        this.rangeText = rangetext;
        this.endTime = endtime;
        isDevices = TextUtils.equals(t, "devices");
        super.show(this.key);
    }

    @Override
    protected void bindViews(View view) {
        countdown = view.findViewById(R.id.countdown);
        rangeHint = view.findViewById(R.id.countdown_range_hint);
        hintName = view.findViewById(R.id.countdown_hint_name);
        motto = view.findViewById(R.id.motto);

        TextView userName = view.findViewById(R.id.countdown_user_name);
        userName.setText(UserConfigStore.getKidName());

        // 我知道了按钮
        view.findViewById(R.id.countdown_determine).setOnClickListener(v -> {
            hide();
            UnlockRequester.sendRequest(key, Clock.now());
        });

        // 用户手动解锁
        view.findViewById(R.id.countdown_unlock).setOnClickListener(v -> {
            unlockView.show(key);
        });
    }

    private void detachView() {
        hintName.setText(R.string.phone);
        rangeHint.setText(rangeText);
        motto.setText(R.string.devices_motto);
    }

    private void showAppHint(String key) {
        ApplicationInfo appInfo = AppPkgInfoUtils.getApplicationInfo(key);
        rangeHint.setText(rangeText);
        motto.setText(R.string.app_motto);
        // When the package has no application info, the name label keeps whatever text it last
        // had.
        if (appInfo != null) {
            PackageManager pm = DeviceInfo.getContext().getPackageManager();
            hintName.setText(appInfo.loadLabel(pm));
        }
    }

    @Override
    protected void onHidden() {
        unlockView.hide();
        super.onHidden();
    }
}
