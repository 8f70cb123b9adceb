/*
 * Asks for a numeric unlock code and closes the screen when UnlockUtils.tryUnlock accepts it. The
 * expected password may come as the first argument to addFragment. The first time, a hint is shown
 * for one second before the keyboard opens, and a stored flag keeps it from appearing again.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.VerifyCodeView;

/**
 * 输入解锁码解锁
 */

public class UnlockFragment extends BaseFragment {

    private String password;

    private VerifyCodeView passwordInput;

    @Override
    public void addFragment(FragmentManager fm, Object... obj) {
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();

        // With no arguments, password stays null and is passed to tryUnlock as null.
        if (obj.length > 0) {
            password = (String) obj[0];
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_un_lock, container, false);

        // Swallows touches so they do not reach the content below this overlay.
        view.setClickable(true);

        // 初始化视图
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);

        toolbar.setBackOnClick(this::onBackClick);

        TextView errorHint = view.findViewById(R.id.password_error_hint);
        passwordInput = view.findViewById(R.id.pwd_unlock);

        passwordInput.setInputCompleteListener(new VerifyCodeView.CodeInputListener() {
            @Override
            public void onCodeFull() {
                // The full code is read as an int, so leading zeros are dropped; for example, 0123
                // becomes 123.
                if (UnlockUtils.tryUnlock(Integer.parseInt(
                        passwordInput.getEditText().getText().toString()), 0, password)) {
                    finishAsync();
                    DialogUtil.hideKeyboard(passwordInput.getEditText());
                    return;
                }

                // The error hint stays visible until the code is no longer full, when
                // onCodeIncomplete hides it again.
                errorHint.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCodeIncomplete() {
                errorHint.setVisibility(View.INVISIBLE);
            }
        });

        LinearLayout layUnlockHint = view.findViewById(R.id.pwd_unlock_hint);

        // Once the flag is set, later visits open the keyboard at once. On the first visit,
        // hideHint removes the hint after one second, opens the keyboard and sets the flag.
        if (UserConfigStore.isPwdHint()) {
            DialogUtil.showKeyboard();
        } else {
            layUnlockHint.setVisibility(View.VISIBLE);
            TaskExecutor.getInstance().postDelayed(() -> {
                hideHint(layUnlockHint);
            }, 1000);
        }

        passwordInput.getEditText().setFocusable(true);
        passwordInput.getEditText().requestFocus();

    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    /**
     * Static, so the delayed task holds only the layout and not the fragment.
     */
    private static void hideHint(LinearLayout layUnlockHint) {
        layUnlockHint.setVisibility(View.GONE);
        DialogUtil.showKeyboard();
        UserConfigStore.setPwdHint(true);
    }

    @Override
    public boolean handleBackPressed() {
        // Hides the keyboard before removing the fragment, so it does not stay open over the
        // screen below.
        DialogUtil.hideKeyboard(passwordInput.getEditText());
        removeFragment(getFragmentManager());
        return true;
    }

}
