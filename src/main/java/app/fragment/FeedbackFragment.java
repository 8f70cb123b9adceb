/*
 * Shows a feedback form over the activity content, checks that the text is not empty, sends it on
 * a network task and unlocks the form when the server answers. onSubmitClick starts the request
 * and locks the UI: it shows the progress bar, hides the keyboard and disables the button. The
 * success or failure callback of the request pipe then shows a toast and calls finishActivity to
 * unlock it. The view fields are bound in initViews during onCreateView, so the submit flow can
 * only start once the view exists.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.edu.mate.view.EduToolbar;

import retrofit.FeedbackApi;

public class FeedbackFragment extends BaseFragment {
    private EditText contentInput;
    private Button submitButton;
    private LinearLayout container;
    private ImageView feedbackImage;
    private EduProgressBar progressBar;

    @Override
    public void addFragment(FragmentManager fm, Object... param) {
        // The fragment is added rather than replaced, so the form lies on top of whatever already
        // fills android.R.id.content, tagged with the class name. commitAllowingStateLoss lets the
        // commit go through even after the activity has saved its state.
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.content, this, getClass().getName());
        ft.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_feedback, container, false);
        // A clickable root consumes taps, so touches do not fall through to the views lying under
        // this overlay.
        root.setClickable(true);
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        final EduToolbar toolbar = (EduToolbar) root.findViewById(R.id.feedback_toolbar);
        toolbar.setBackOnClick(this::onBackClick);

        progressBar = (EduProgressBar) root.findViewById(R.id.progress_bar);
        contentInput = (EditText) root.findViewById(R.id.feedback_content);
        submitButton = (Button) root.findViewById(R.id.feedback_submission);
        submitButton.setOnClickListener(this::onSubmitClick);
    }

    private void onBackClick(View v) {
        handleBackPressed();
    }

    private void onSubmitClick(View v) {
        String content = contentInput.getText().toString();
        // An empty field, for example a tap on submit without typing, only shows a toast. Nothing
        // is sent, no progress appears and the button stays enabled.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.feedback_content_null);
            return;
        }
        submitFeedback(content);
        showProgress();
        DialogUtil.hideSoftInput(submitButton);
        // Disabling the button blocks a second submission while the request is pending.
        // finishActivity enables it again from either callback.
        submitButton.setEnabled(false);
    }

    private void submitFeedback(final String content) {
        // handleInput receives the server result on success and handleOutput a message on failure.
        // Both end in finishActivity, so the progress bar is hidden and the button restored
        // whatever the outcome; only success clears the typed text.
        FeedbackRequest submitRequest = new FeedbackRequest(new Pipe<FeedbackApi.FeedbackResult, String>() {
            @Override
            public void handleInput(FeedbackApi.FeedbackResult data) {
                ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.feedback_submission_success);
                if (contentInput != null) {
                    contentInput.setText("");
                }
                finishActivity();
            }

            @Override
            public void handleOutput(String data) {
                ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.feedback_submission_fail);
                finishActivity();
            }
        });
        // The request runs through runNetworkTask instead of on the click thread, and the pipe
        // carries the results back to the UI code above.
        TaskExecutor.getInstance().runNetworkTask(() -> sendFeedback(submitRequest, content));
    }

    private static void sendFeedback(final FeedbackRequest request, final String feedback) {
        request.submitFeedback(feedback);
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private void finishActivity() {
        // The null checks keep the callbacks from failing if they run when the views were never
        // bound.
        if (submitButton != null) {
            submitButton.setEnabled(true);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
