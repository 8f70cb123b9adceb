/*
 * Shows a QR code for binding this device and waits for the bind to complete. Success can arrive
 * from a PushStore callback or from polling the bind check while the page is resumed. onResume
 * starts a check, and a failed request or any status other than 1 schedules retryRunnable to check
 * again after five seconds; onPause removes the pending retry. Whichever path reports success
 * first runs onBindSuccess once, which records the bind, raises a PushStore event, shows a success
 * dialog, then removes the page and retries home. ViewUtils enter and leave calls bracket the page
 * from onCreate to handleBackPressed.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.qrcode.QRBitmapUtils;
import com.velnetec.edu.mate.qrcode.QRSrcCreateUtils;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.view_utils.ViewUtils;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.BindCheckApi;

public class BindQrFragment extends BaseFragment {
    private static final String TAG = "Bind2Fragment";
    private final long retryDelayMs = TimeUnit.SECONDS.toMillis(5);

    private ImageView qrImage;

    /**
     * Guards onBindSuccess so the push callback and the poll cannot both run it. getAndSet(true)
     * returns false only for the first caller.
     */
    private final AtomicBoolean bound = new AtomicBoolean(false);
    /**
     * A single field is used so that postDelayed and removeCallbacks receive the same object,
     * which lets onPause cancel the pending retry.
     */
    private final Runnable retryRunnable = this::onRetryTimeout;

    private void onRetryTimeout() {
        checkBindStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ViewUtils.onEnterPage(activity);
        }
        Flux.handleForCallback(PushStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object data) {
                onBindSuccess();
                ZLog.info(TAG, "onSuccess");
            }

            @Override
            public void onError(Throwable error) {
            }
        }, 102);
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind2, container, false);

        view.setClickable(true);

        bindViews(view);
        loadQrCode();

        ZLog.info(TAG, "onCreateView: ");

        return view;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadQrCode() {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {

                String qrInfo = QRSrcCreateUtils.createBindQrCode();
                Bitmap bitmap = QRBitmapUtils.createQrBitmap(qrInfo, 400);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // The bitmap is built off the main thread and may finish after the fragment has
                // been removed, so it is applied only while the fragment is still added.
                if (isAdded()) {
                    qrImage.setImageBitmap(bitmap);
                }
            }
        };
        TaskExecutor.getInstance().executeAsync(task, new Void[0]);
    }


    private void checkBindStatus() {
        new BindCheckRequest(new Pipe<BindCheckApi.BindCheckResult, String>() {
            @Override
            public void handleOutput(String message) {
                handleBindError(message);
            }

            @Override
            public void handleInput(BindCheckApi.BindCheckResult result) {
                handleBindResult(result);
            }

            public void handleBindResult(BindCheckApi.BindCheckResult result) {
                // A response that arrives after the fragment is gone neither retries nor reports
                // success, which ends the polling loop.
                if (!isAdded()) {
                    return;
                }
                // For example, status 0 or a missing data block schedules another check in 5000
                // ms. Only status 1 counts as bound.
                if (result == null || result.data == null || result.data.status != 1) {
                    TaskExecutor.getInstance().postDelayed(retryRunnable, retryDelayMs);
                    return;
                }

                onBindSuccess();
            }

            public void handleBindError(String message) {
                TaskExecutor.getInstance().postDelayed(retryRunnable, retryDelayMs);
            }
        }).requestBindCheck();
    }


    @Override
    public void onResume() {
        super.onResume();

        checkBindStatus();
    }

    @Override
    public void onPause() {
        TaskExecutor.getInstance().removeCallbacks(retryRunnable);

        super.onPause();
    }

    private void bindViews(View view) {
        view.findViewById(R.id.back).setOnClickListener(this::onBackClicked);
        qrImage = view.findViewById(R.id.bind2_qr);
    }

    private void onBackClicked(View view) {
        handleBackPressed();
    }

    private void onBindSuccess() {
        if (bound.getAndSet(true)) {
            return;
        }

        // The store updates run even if the fragment is no longer added; only the dialog needs an
        // attached activity.
        UserConfigStore.setServerBind(true);
        Flux.handleEvent(PushStore.class, 1);

        if (isAdded()) {
            DialogUtil.show(getActivity(), R.string.bind_success, () -> {
                onSuccessDialogDone();
            });
        }
    }

    private void onSuccessDialogDone() {
        // Removes the page first. retryHome(1) then finishes the activity and asks MainActivity to
        // retry home.
        handleBackPressed();

        retryHome(1);
    }

    @Override
    public boolean handleBackPressed() {


        FragmentActivity activity = getActivity();
        if (activity != null) {
            ViewUtils.onLeavePage(activity);
        }

        removeFragment(getFragmentManager());
        return true;
    }
}
