/*
 * An overlay that offers two ways to unlock a key: a QR code for the device, and a numeric code
 * typed into a VerifyCodeView. Each show binds a code-complete listener and registers a PushStore
 * callback, so both a typed code and a pushed UnlockBean go through UnlockUtils.tryUnlock for that
 * key. On success it calls the owner's callback, hides itself and shows a message for the key. The
 * QR and password panels share one window and are switched by visibility.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.bean.UnlockBean;
import com.velnetec.platform.log.ZLog;

import app.fragment.DeviceInfo;
import app.fragment.DialogUtil;
import app.fragment.TaskExecutor;
import app.fragment.UnlockUtils;
import app.fragment.UserConfigStore;

public class UnlockView extends SuspensionView<String> {
    private static final String TAG = "Unlock_UnlockView";
    /**
     * Supplied by the owning overlay and called before this view hides after a successful unlock.
     */
    private final UnlockCallback callback;

    public interface UnlockCallback {
        void unlock();
    }

    public UnlockView(UnlockCallback callback) {
        this.callback = callback;
    }

    private View qrUnlockView;
    private View pwdUnlockView;

    private TextView passwordErrorHint;
    private VerifyCodeView verifyCodeView;
    private LinearLayout pwdHintLayout;

    @Override
    protected void bindData(final String key) {
        // The listener is set on every bindData, so it always closes over the key from the latest
        // show.
        verifyCodeView.setInputCompleteListener(new VerifyCodeView.CodeInputListener() {
            @Override
            public void onCodeFull() {
                // The typed digits are parsed as one int and checked with 0 as the second value. A
                // wrong code shows the error hint until the input next becomes incomplete.
                if (UnlockUtils.tryUnlock(Integer.parseInt(verifyCodeView.getEditText().getText().toString()), 0, key)) {
                    onUnlockSuccess(key);
                } else {
                    passwordErrorHint.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCodeIncomplete() {
                // Editing after a wrong code hides the error again, using INVISIBLE so the layout
                // keeps its space.
                if (passwordErrorHint.getVisibility() == View.VISIBLE) {
                    passwordErrorHint.setVisibility(View.INVISIBLE);
                }
            }
        });
        // A remote result is checked the same way, using both values from the pushed UnlockBean.
        // Other result types and errors are ignored.
        Flux.handleForCallback(PushStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object obj) {
                ZLog.c(TAG, "onSuccess: ");
                if (obj instanceof UnlockBean) {
                    UnlockBean unlockBean = (UnlockBean) obj;
                    if (UnlockUtils.tryUnlock(unlockBean.firstValue, unlockBean.secondValue, key)) {
                        onUnlockSuccess(key);
                    }
                }

            }

            @Override
            public void onError(Throwable throwable) {

            }
        }, 100);
    }

    private void onUnlockSuccess(String key) {
        // The owner is told first, then this overlay hides, then the message for the key is shown.
        callback.unlock();
        hide();
        DialogUtil.showMessage(key);
    }

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.unlock_view, null);
    }

    @Override
    protected void bindViews(View view) {
        qrUnlockView = view.findViewById(R.id.qr_unlock_view);
        pwdUnlockView = view.findViewById(R.id.pwd_unlock_view);
        bindQrView(view);
        bindToolbar(view);
    }

    private void bindToolbar(View view) {
        final EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleText(R.string.unlock_title);
        // The password screen's back arrow returns to the QR panel and closes the keyboard instead
        // of hiding the overlay.
        toolbar.setBackOnClick(this::showQrView);

        passwordErrorHint = view.findViewById(R.id.password_error_hint);
        verifyCodeView = view.findViewById(R.id.pwd_unlock);

        pwdHintLayout = view.findViewById(R.id.pwd_unlock_hint);
    }

    private void showQrView(View v) {
        pwdUnlockView.setVisibility(View.GONE);
        qrUnlockView.setVisibility(View.VISIBLE);
        DialogUtil.hideKeyboard(verifyCodeView.getEditText());
    }

    private void bindQrView(View view) {
        EduToolbar toolbar = view.findViewById(R.id.qr_toolbar);
        toolbar.setBackOnClick(this::onQrBackClick);


        // 转到密码解锁
        view.findViewById(R.id.go_password_unlock).setOnClickListener(this::onPwdUnlockClick);

        ImageView qrUnlock = view.findViewById(R.id.qr_unlock);
        // The QR bitmap is generated once per view build in bindViews, not on each show.
        qrUnlock.setImageBitmap(UnlockUtils.createDeviceQrCode());

        TextView deviceName = view.findViewById(R.id.unlock_devices_name);
        String devicesName = DeviceInfo.getDeviceName();
        deviceName.setText(devicesName);

    }

    private void onQrBackClick(View view) {
        // Back on the QR screen hides the whole overlay and clears the stored unlock password.
        hide();
        UserConfigStore.clearUnlockPwd();
    }

    private void onPwdUnlockClick(View view) {
        qrUnlockView.setVisibility(View.GONE);
        pwdUnlockView.setVisibility(View.VISIBLE);
        // The first time the password panel opens, the hint shows for one second before the
        // keyboard appears. After setPwdHint(true), later opens go straight to the keyboard.
        if (!UserConfigStore.isPwdHint()) {
            pwdHintLayout.setVisibility(View.VISIBLE);
            TaskExecutor.getInstance().postDelayed(() -> {
                detachView();
            }, 1000);
        } else {
            DialogUtil.showKeyboard(verifyCodeView.getEditText());
        }
    }

    /**
     * The base class's detachView is private, so this method is separate from window removal. It
     * only ends the hint, raises the keyboard and records that the hint was seen.
     */
    private void detachView() {
        pwdHintLayout.setVisibility(View.GONE);
        DialogUtil.showKeyboard(verifyCodeView.getEditText());
        UserConfigStore.setPwdHint(true);
    }
}
