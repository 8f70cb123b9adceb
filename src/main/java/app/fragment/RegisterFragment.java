/*
 * Registers the device with the server as soon as the view is created, showing a progress bar
 * until an answer arrives. On success it clears GuideStore, moves to the next fragment and
 * refreshes PermissionAdaptManager. On failure it shows an error page whose retry button sends the
 * request again, turning on Wi-Fi first when both the Android ID and the serial number are empty.
 * The register call itself runs through TaskExecutor.runInBackground.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.platform.log.ZLog;

public class RegisterFragment extends BaseFragment {

    private static final String TAG = "RegisterFragment";
    private LinearLayout errorPage;
    private EduProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_register, container, false);
        // errorPage and progressBar are kept in fields because the request callbacks change their
        // visibility after onCreateView has returned.
        errorPage = viewGroup.findViewById(R.id.net_error_page);
        viewGroup.findViewById(R.id.net_error_retry).setOnClickListener(this::onRetryClick);
        progressBar = (EduProgressBar) viewGroup.findViewById(R.id.progress_bar);
        // Sent from onCreateView, so every time the view is recreated a new registration request
        // goes out.
        requestRegister();
        return viewGroup;
    }

    /**
     * 重试
     */
    private void onRetryClick(View view) {
        // The error page is hidden before the retry, so it reappears only if this attempt also
        // fails.
        errorPage.setVisibility(View.GONE);
        String androidId = DeviceInfo.getAndroidId();
        String serialNumber = DeviceInfo.getSerialNumber();
        // Wi-Fi is turned on only when both IDs are empty; if either one is present, the retry is
        // sent unchanged.
        if (TextUtils.isEmpty(androidId) && TextUtils.isEmpty(serialNumber)) {
            DeviceInfo.enableWifi();
        }
        requestRegister();
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void requestRegister() {
        showProgress();
        ZLog.info(TAG, "regRequest");
        // In this Pipe, handleInput carries the success result and handleOutput carries the error
        // message; neither value is read by the handlers.
        RegisterRequest registerRequest = new RegisterRequest(new Pipe<Boolean, String>() {
            @Override
            public void handleOutput(String o) {
                onError(o);
            }

            @Override
            public void handleInput(Boolean o) {
                onSuccess(o);
            }

            public void onSuccess(Boolean isRegistered) {
                hideProgress();
                // Guide state is cleared before the next fragment shows, so the guide starts over
                // after each successful registration.
                GuideStore.clearAll();
                showNextFragment();
                PermissionAdaptManager.getInstance().refresh();
            }

            public void onError(String errorMessage) {
                hideProgress();
                errorPage.setVisibility(View.VISIBLE);
            }
        });
        // Only register() is handed to the background runner; the request and its Pipe are built
        // here first.
        TaskExecutor.getInstance().runInBackground(() -> executeRequest(registerRequest));
    }

    private static void executeRequest(RegisterRequest registerRequest) {
        registerRequest.register();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
