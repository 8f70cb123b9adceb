/*
 * Shows a full-screen page with one text field for typing a custom agreement, and passes the typed
 * text to a caller-supplied callback. A caller opens it through show, which puts the page in place
 * with replaceFragment and then keeps the callback. Submit and the toolbar back button both go
 * through handleBackPressed, which hides the keyboard and removes the page; submit passes the text
 * on only after that.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;

public class CreateAgrCustomFragment extends BaseFragment {
    private SelectDialogHelper.SelectCallback callback;
    private EditText contentInput;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_createa_agr_custom, container, false);
        // Marking the root clickable makes it consume touches, so they do not fall through to
        // whatever lies beneath this page.
        view.setClickable(true);
        bindViews(view, inflater);
        initData();
        return view;
    }

    public void show(SelectDialogHelper.SelectCallback callback, FragmentManager manager) {
        replaceFragment(manager);
        this.callback = callback;
    }

    private void bindViews(View view, LayoutInflater inflater) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        contentInput = view.findViewById(R.id.agr_custom_content);
        view.findViewById(R.id.agr_submission).setOnClickListener(this::onSubmitClick);
        // Focus goes to the field and the keyboard opens as soon as the views are bound, so typing
        // can start at once.
        DialogUtil.requestFocus(contentInput);
        DialogUtil.showKeyboard();
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void onSubmitClick(View view) {
        handleBackPressed();
        if (callback != null) {
            // The text is read after the page has been removed and is passed on unchecked, so an
            // empty string reaches the callback too. If show was never called, callback is null
            // and nothing is sent.
            callback.onCallback(contentInput.getText().toString());
        }
    }

    @Override
    public boolean handleBackPressed() {
        // The keyboard is hidden from the input field before the page is removed. Returning true
        // reports the back press as handled.
        DialogUtil.hideKeyboard(contentInput);
        removeFragment(getFragmentManager());
        return true;
    }

    private void initData() {
    }
}
