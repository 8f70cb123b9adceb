/*
 * An older bind screen that adds itself over the content container and clears MDM policies on a
 * worker when created. It shows the device name and a QR code pointing at the portal's bind page
 * for this device's ueid. While resumed it polls the bind check every five seconds until the
 * status is 1, and onPause removes the pending retry. On success it records the bind, raises a
 * PushStore event, swaps the start layout for the success layout, moves the step bar on and routes
 * to the home fragment.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.mdm.MdmManager;
import com.velnetec.edu.mate.qrcode.QRBitmapUtils;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.view.BindNavigateBlue;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.edu.mate.view.NavigateStep;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.TimeUnit;

import retrofit.BindCheckApi;

@Deprecated
public class LegacyBindFragment extends BaseFragment {
    private static final String TAG = "BindFragment";

    private LinearLayout successLayout;
    private LinearLayout startLayout;
    private BindNavigateBlue navigateBar;
    private ImageView qrImage;

    private final long retryDelayMs = TimeUnit.SECONDS.toMillis(5);

    private final Runnable retryRunnable = this::onRetryTimeout;

    private void onRetryTimeout() {
        checkBindStatus();
    }

    @Override
    public void addFragment(FragmentManager fm, Object... args) {
        // Adds this fragment on top of the container's current content instead of replacing it. fm
        // must not be null here.
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(android.R.id.content, this, this.getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the policies is handed to TaskExecutor.postToWorker instead of running inline
        // in onCreate.
        TaskExecutor.getInstance().postToWorker(LegacyBindFragment::resetMdmBinding);
    }

    private static void resetMdmBinding() {
        MdmManager.clearMdmPolicies();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bind, container, false);

        view.setClickable(true);

        EduToolbar toolbar = (EduToolbar) view.findViewById(R.id.toolbar);
        toolbar.setBackOnClick(this::onBackClicked);

        TextView devicesName = (TextView) view.findViewById(R.id.bind_devices_name);
        devicesName.setText(DeviceInfo.getDeviceName());

        navigateBar = (BindNavigateBlue) view.findViewById(R.id.navigate);
        navigateBar.setProgress(NavigateStep.Own);

        successLayout = (LinearLayout) view.findViewById(R.id.bind_success);
        startLayout = (LinearLayout) view.findViewById(R.id.bind_start);

        // qrImage is assigned after the task has started. This still works because onPostExecute
        // runs on the main thread, which cannot get to it until onCreateView has returned.
        loadQrCode();
        qrImage = view.findViewById(R.id.qr_code);

        return view;
    }

    private void onBackClicked(View view) {
        handleBackPressed();
    }

    @SuppressLint("StaticFieldLeak")
    private void loadQrCode() {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                int src = ChannelDetector.readChannelCode();

                String srcNum = "";
                // Only a channel code other than -1 and 0 adds a query. For example, code 7 makes
                // the URL end in the ueid followed by ?src=7; otherwise the URL ends at the ueid.
                if (src != -1 && src != 0) {
                    srcNum = "?src=" + src;
                }

                String qrInfo = "http://portal.example/halo/bind/" + UserConfigStore.getUeid() + srcNum;

                ZLog.info(TAG, qrInfo);

                Bitmap bitmap = QRBitmapUtils.createQrBitmap(qrInfo, 450);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {

                qrImage.setImageBitmap(bitmap);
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
                // A result that arrives after the fragment has been removed stops here, which ends
                // the polling loop without another retry.
                if (!isAdded()) {
                    return;
                }
                // A null result, null data or any status other than 1 checks again after
                // retryDelayMs, which is 5000 ms.
                if (result == null || result.data == null || result.data.status != 1) {
                    TaskExecutor.getInstance().postDelayed(retryRunnable, retryDelayMs);
                    return;
                }

                UserConfigStore.setServerBind(true);
                Flux.handleEvent(PushStore.class, 1);

                startLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                navigateBar.setProgress(NavigateStep.OwnTow);

                showNextFragment();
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
        // retryRunnable is the same object passed to postDelayed, so this cancels the scheduled
        // check; onResume starts polling again.
        TaskExecutor.getInstance().removeCallbacks(retryRunnable);

        super.onPause();
    }


    @Override
    public boolean handleBackPressed() {
        // Back only removes this fragment and reports the press as handled.
        removeFragment(getFragmentManager());
        return true;
    }
}
