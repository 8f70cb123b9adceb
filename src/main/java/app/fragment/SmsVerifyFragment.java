/*
 * Collects an SMS verification code for a phone number and registers the guardian with it. The
 * phone, and on replace also a type, arrive as varargs to addFragment or replaceFragment. These
 * must run before the view is built, because onCreateView immediately requests a code for that
 * phone. A successful send starts a 60-second countdown in one-second ticks that shows the
 * remaining seconds on the disabled button and turns it into a resend button at zero. A full code
 * is submitted; on success retryHome runs with the type and the screen is left.
 */
package app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.VerifyCodeView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 输入短信验证码
 */

public class SmsVerifyFragment extends BaseFragment {

    private String phone;
    /**
     * Set only by replaceFragment; it stays 0 when the fragment arrives through addFragment.
     */
    private int type;

    private Button submitButton;
    private TextView sendCodeView;
    private VerifyCodeView codeInput;
    /**
     * Written on the Timer thread and read when the posted button update runs.
     */
    private int remainingMillis;
    private Timer timer;

    private static final int SMS_COUNTDOWN_MS = 60 * 1000;//60s

    /**
     * True only when shown through replaceFragment. It picks the back-arrow handler and decides
     * whether back removes this fragment or shows the next one.
     */
    private boolean isReset;

    @Override
    public void setUserVisibleHint(boolean isVisble) {
        super.setUserVisibleHint(isVisble);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_reg, container, false);

        view.setClickable(true);
        bindViews(view);

        finishActivity();

        return view;
    }

    @Override
    public void replaceFragment(FragmentManager fm, Object... obj) {
        // obj[0] must be the phone String and obj[1] a boxed int, or the casts throw. Both are set
        // before super, so they are ready when the view is built.
        phone = (String) obj[0];
        type = (int) obj[1];
        isReset = true;
        super.replaceFragment(fm, obj);
    }

    @Override
    public void addFragment(FragmentManager fm, Object... obj) {
        // Only the phone is read here, so type keeps 0 and isReset stays false.
        phone = (String) obj[0];
        super.addFragment(fm, obj);
    }

    private void finishActivity() {
        // Fires once every code cell is filled; the code is then sent with the phone for
        // registration.
        codeInput.setInputCompleteListener(new VerifyCodeView.CodeInputListener() {
            @Override
            public void onCodeFull() {
                String code = codeInput.getEditContent();
                ParentRegistrar.registerWithCallback(new Pipe<String, String>() {
                    @Override
                    public void handleInput(String response) {
                        retryHome(type);
                        handleBackPressed();
                    }

                    @Override
                    public void handleOutput(String errMsg) {
                        DialogUtil.showDialog(getActivity(), R.string.sms_get_error);
                    }
                }, phone, code);
            }

            @Override
            public void onCodeIncomplete() {

            }
        });

        requestSmsCode();
    }

    private void requestSmsCode() {
        //给手机发送短信验证码倒计时
        SmsCodeRequester.requestSmsCodeWithCallback(new Pipe<String, String>() {
            @Override
            public void handleInput(String response) {
                startCountdown();
            }

            @Override
            public void handleOutput(String errMsg) {
                // A send is only requested before any countdown or after one has reached 0, so
                // remainingMillis is 0 here and the button becomes a resend button right away.
                updateCountdownButton();
                DialogUtil.showDialog(getActivity(), R.string.net_error);
            }
        }, phone);
    }

    private void bindViews(View view) {
        codeInput = view.findViewById(R.id.sms_code);
        submitButton = view.findViewById(R.id.submission);
        sendCodeView = view.findViewById(R.id.sms_code_send);

        ImageView back = view.findViewById(R.id.back);

        // isReset is already known here, because replaceFragment runs before the view is created.
        if (isReset) {
            back.setOnClickListener(this::onNextClick);
        } else {
            back.setOnClickListener(this::onBackClick);
        }
    }

    private void onNextClick(View view) {
        handleBackPressed();
    }

    private void onBackClick(View view) {
        Activity activity = getActivity();

        if (activity != null)
            activity.finish();
    }

    @Override
    public void onDestroyView() {
        // Stops the ticks when the view goes away. updateCountdownButton also returns early once
        // the fragment is no longer added.
        if (timer != null)
            timer.cancel();

        super.onDestroyView();
    }

    @Override
    public boolean handleBackPressed() {
        DialogUtil.hideKeyboard(codeInput.getEditText());

        // In the reset flow, back pops this fragment and consumes the event. Otherwise the next
        // fragment is shown and false is returned.
        if (isReset) {
            removeFragment(getFragmentManager());
            return true;
        }

        showNextFragment();
        return false;
    }

    /**
     * 开始短信验证码倒计时
     */
    private void startCountdown() {
        sendCodeView.setText(String.format(DialogUtil.getString(R.string.sms_code_hint), phone));

        // The button stays disabled for the whole countdown. updateCountdownButton only rewrites
        // its label while it is disabled.
        submitButton.setEnabled(false);
        remainingMillis = SMS_COUNTDOWN_MS;

        // Each start creates a new Timer. The first tick comes after one second and the rest
        // follow every second.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // 更新时间
                if (remainingMillis <= 0) {
                    // After 60 ticks of 1000 ms the value reaches 0, and that tick's post already
                    // shows the resend button. The 61st tick sees 0, cancels the timer and posts
                    // once more.
                    timer.cancel();
                } else {
                    remainingMillis = remainingMillis - 1000;
                }

                // TimerTask runs on the Timer's own background thread, so the view update is
                // posted through TaskExecutor.
                TaskExecutor.getInstance().post(() -> {
                    updateButton();
                });

            }

            private void updateButton() {
                updateCountdownButton();
            }
        };
        timer.schedule(timerTask, 1000, 1000);
    }

    private void updateCountdownButton() {
        // Ticks and network callbacks can arrive after detach, and views are not touched then.
        if (!isAdded()) return;

        if (remainingMillis <= 0) {
            submitButton.setEnabled(true);
            submitButton.setText(R.string.retry_sms_send);
            submitButton.setOnClickListener(this::onResendClick);
            return;
        }

        // Shows whole seconds left; for example, 45000 ms displays 45.
        if (submitButton != null && !submitButton.isEnabled()) {
            submitButton.setText(String.format(
                    DialogUtil.getString(R.string.retry_sms_surplus), remainingMillis / 1000));
        }
    }

    private void onResendClick(View view) {
        // Resets the hint before asking for a new code. A successful send replaces it with the
        // phone-number hint again.
        sendCodeView.setText(R.string.sms_code_send);
        requestSmsCode();
    }

}
