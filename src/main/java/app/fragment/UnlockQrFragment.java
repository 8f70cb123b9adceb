/*
 * Shows a device QR code for unlocking, listens for an unlock push, and offers a button that
 * switches to password entry. addFragment overlays the fragment on the activity content and keeps
 * an optional password from its first argument. Once the view is created, the QR bitmap is built
 * in the background and the push callback is registered. A push carrying UnlockBean values is
 * checked against the password, and a passing check closes the screen. Back hides the status bar
 * and clears the stored unlock password.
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
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.bean.UnlockBean;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.log.ZLog;

public class UnlockQrFragment extends BaseFragment {

    private static final String tag = "Unlock_UnlockQRFragment";
    private ImageView qrImage;
    private String password;

    public UnlockQrFragment() {
    }

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
        // Without an argument the password stays null, and it is still passed to the unlock check
        // and to the password screen.
        if (args.length > 0) password = (String) args[0];
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unlock_qr, container, false);
        view.setClickable(true);
        initViews(view);
        finishActivity();
        registerUnlockListener();
        return view;
    }

    private void finishActivity() {
        new QrAsyncTask().execute();
    }

    private void registerUnlockListener() {
        //监听消息
        Flux.handleForCallback(PushStore.class, new RemoteResultTask() {
            @Override
            public void onSuccess(Object result) {
                ZLog.c(tag, "onSuccess");
                // Results of other types are ignored, and a failed check leaves the screen open
                // for the next push.
                if (result instanceof UnlockBean) {
                    UnlockBean bean = (UnlockBean) result;
                    boolean isUnlock = UnlockUtils.tryUnlock(bean.firstValue, bean.secondValue, password);
                    if (isUnlock) finishAsync();
                }
            }

            @Override
            public void onError(Throwable error) {
                ZLog.c(tag, error.toString());
            }
        }, 100);
    }

    private void initViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.qr_toolbar);
        toolbar.setBackOnClick(this::onBackClick);
        view.findViewById(R.id.go_password_unlock).setOnClickListener(this::onPasswordUnlockClick);
        qrImage = view.findViewById(R.id.qr_unlock);
        TextView tv = view.findViewById(R.id.unlock_devices_name);
        tv.setText(DeviceInfo.getDeviceName());
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void onPasswordUnlockClick(View view) {
        // This screen is not removed here; the password screen is opened with the same password.
        new UnlockFragment().addFragment(getFragmentManager(), password);
    }

    @Override
    public boolean handleBackPressed() {
        // The toolbar back button goes through this same path.
        removeFragment(getFragmentManager());
        hideStatusBar();
        UserConfigStore.clearUnlockPwd();
        return true;
    }

    private class QrAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return UnlockUtils.createDeviceQrCode();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Skips the bitmap if the fragment was removed, or its view never bound, before the
            // background task finished.
            if (isAdded() && qrImage != null) qrImage.setImageBitmap(bitmap);
        }
    }
}
