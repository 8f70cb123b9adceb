/*
 * Collects a phone number and moves to SMS verification once the number has 11 characters. The way
 * the page was opened decides the flow. After replaceFragment, childBinding is set and userType
 * holds params[0]; the verify page then replaces this one with both values, and back removes the
 * page. Otherwise, the verify page is added with the number alone and back returns false. The
 * status bar is set to light mode on creation and is restored only when leaving with recover set
 * to true.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view_utils.StatusBarUtils;

public class ParentLoginFragment extends BaseFragment {

    /**
     * True only after replaceFragment has run.
     */
    private boolean childBinding;
    private int userType;
    private EditText phoneInput;
    private Button submitButton;

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity may be null here, and then the status bar is left unchanged.
        FragmentActivity ac = getActivity();
        if (ac != null) {
            StatusBarUtils.apply(ac);
            StatusBarUtils.setLightMode(ac, true);
        }
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_login, container, false);

        view.setClickable(true);
        initViews(view);
        finishActivity();
        return view;
    }

    @Override
    public void replaceFragment(FragmentManager pm, Object... params) {
        // params[0] must be an Integer; the cast unboxes it and throws on any other type.
        userType = ((int) params[0]);
        childBinding = true;
        super.replaceFragment(pm, params);
    }

    private void finishActivity() {
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly 11 characters enables submit; 10 or 12 characters disable it. The
                // listener is set again each time the length reaches 11, and a disabled button
                // takes no clicks.
                if (11 == s.length()) {
                    submitButton.setEnabled(true);
                    submitButton.setOnClickListener(v -> onSubmit(s, v));
                } else {
                    submitButton.setEnabled(false);
                }
            }

            // s is the live Editable, so toString reads the text as it is when the button is
            // clicked.
            private void onSubmit(Editable s, View v) {
                if (childBinding) {
                    new SmsVerifyFragment().replaceFragment(getFragmentManager(), s.toString(),
                            userType);
                } else {
                    new SmsVerifyFragment().addFragment(getFragmentManager(), s.toString());
                }

                // Passing false hides the keyboard but leaves the status bar in light mode.
                exitPage(false);
            }
        });
    }

    private void initViews(View root) {
        phoneInput = root.findViewById(R.id.phone);

        phoneInput.requestFocus();
        SpannableString s = new SpannableString(DialogUtil.getString(R.string.input_phone));
        // true makes the size 12 dip; the span covers the whole hint string.
        AbsoluteSizeSpan span = new AbsoluteSizeSpan(12, true);
        s.setSpan(span, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneInput.setHint(new SpannedString(s));
        DialogUtil.showKeyboard();

        submitButton = root.findViewById(R.id.submission);

        ImageView back = root.findViewById(R.id.back);
        if (childBinding) {
            back.setOnClickListener(this::onBackClick);
        } else {
            // Without binding, the back icon finishes the whole activity instead of removing this
            // page.
            back.setOnClickListener(this::onCloseClick);
        }

        root.findViewById(R.id.clause).setOnClickListener(this::onClauseClick);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    private void onCloseClick(View v) {
        FragmentActivity act = getActivity();
        if (act != null) {
            act.finish();
        }
    }

    private void onClauseClick(View view) {
        // The keyboard is hidden before the terms page opens with parameter 9.
        DialogUtil.hideKeyboard(phoneInput);
        new WebPageFragment().replaceFragment(getFragmentManager(), 9);
    }

    @Override
    public boolean handleBackPressed() {
        return exitPage(true);
    }

    /**
     * Returns true after removing itself in binding mode and false otherwise, so only the binding
     * flow consumes back presses.
     */
    public boolean exitPage(boolean recover) {
        DialogUtil.hideKeyboard(phoneInput);

        if (recover) {
            FragmentActivity act = getActivity();
            if (act != null) {
                StatusBarUtils.restore(act);
                StatusBarUtils.setLightMode(act, false);
            }
        }

        if (childBinding) {
            removeFragment(getFragmentManager());
            return true;
        } else {
            return false;
        }
    }
}
