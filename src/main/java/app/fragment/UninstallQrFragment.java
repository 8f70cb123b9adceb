/*
 * Shows a QR code for this device's uninstall request and waits for a push that completes it.
 * addFragment places the fragment over the activity's content area. onCreateView binds the toolbar
 * and labels, starts building the QR bitmap on a background task and registers a push callback.
 * When that callback succeeds, the fragment removes itself and the device management policies are
 * cleared.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.velnetec.edu.mate.mdm.MdmManager;
import com.velnetec.edu.mate.qrcode.QRBitmapUtils;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.log.ZLog;

public class UninstallQrFragment extends BaseFragment {

    private static final String tag = "UninstallQRFragment";
    private ImageView qrImage;

    public UninstallQrFragment() {
    }

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The class name is the tag. commitAllowingStateLoss does not throw if the activity has
        // already saved its state, but the add is then not part of that saved state. Any arguments
        // are ignored, and the base addFragment is not called.
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlock_qr, container, false);
        view.setClickable(true);
        initViews(view);
        finishActivity();
        registerPushListener();
        return view;
    }

    private void finishActivity() {
        new QrAsyncTask().execute();
    }

    private void registerPushListener() {
        //监听消息
        Flux.handleForCallback(PushStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object result) {
                ZLog.c(tag, "onSuccess");
                removeFragment(getFragmentManager());
                MdmManager.clearMdmPolicies();
            }

            @Override
            public void onError(Throwable error) {
                ZLog.c(tag, error.toString());
            }
        }, 101);
    }

    private void initViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.qr_toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        // The layout is shared with the unlock screen. Here its password-unlock entry is hidden
        // and its hint text replaced, leaving only the QR code.
        view.findViewById(R.id.go_pwd_bg).setVisibility(View.GONE);
        qrImage = view.findViewById(R.id.qr_unlock);
        TextView tv = view.findViewById(R.id.unlock_devices_name);
        tv.setText(DeviceInfo.getDeviceName());
        TextView hint = view.findViewById(R.id.unlock_hint);
        hint.setText(R.string.uninstall_unlock_hint);
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private class QrAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // The encoded text is a fixed address with the user's ueid appended.
            return QRBitmapUtils.createQrBitmap("http://kid.example/halo/uninstall/" + UserConfigStore.getUeid(), 400);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The task can finish after the screen is gone, so the bitmap is only set when isAdded()
            // holds and the view is bound.
            if (isAdded() && qrImage != null) qrImage.setImageBitmap(bitmap);
        }
    }
}
