/*
 * The parent-side introduction screen. It shows the same background-scaled picture plus a scan
 * button in the toolbar. Scanning requires a logged-in parent and camera and storage permissions,
 * then launches the ZXing capture activity. The scan result comes back in onActivityResult. Halo
 * URLs open a WebPageFragment. Any other text is base64-decoded and, if it names this app's
 * package, parsed as a bind request that opens ParentBindFragment. Loading the screen also fires a
 * use-records query whose result is discarded.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;
import com.yanzhenjie.permission.AndPermission;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.velnetec.edu.mate.qrcode.QRBean;
import com.velnetec.edu.mate.qrcode.QRSrcCreateUtils;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.log.ZLog;

import java.util.List;

public class AppIntroducePFragment extends BaseFragment
{
    private static final String TAG8 = "AppIntroducePFragment";
    private ImageView introduceImage;
    private boolean showBack;

    @Override
    public void replaceFragment(@NonNull FragmentManager fm, Object... args)
    {
        // Set before the superclass call so initViews wires the back button; otherwise back
        // presses are only consumed.
        this.showBack = true;
        super.replaceFragment(fm, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_introduce_p, container, false);
        view.setClickable(true);

        this.initViews(view);
        this.finishActivity();
        return view;
    }

    private void finishActivity()
    {
        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
        {

            @Override
            protected Bitmap doInBackground(Void... params)
            {
                return this.loadIntroduceBitmap(params);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap)
            {
                this.showIntroduceBitmap(bitmap);
            }

            protected Bitmap loadIntroduceBitmap(Void... params)
            {
                return decodeIntroduceBitmap();
            }

            protected void showIntroduceBitmap(Bitmap bitmap)
            {
                // Skips the update if the fragment was detached while decoding, or if decoding
                // produced no bitmap.
                if ((isAdded()) && (bitmap != null))
                {
                    introduceImage.setImageBitmap(bitmap);
                }
            }
        };
        TaskExecutor.getInstance().execute(task, new Void[0]);
        // Queries use records for the current time. handleOutput only forwards to handleInput,
        // which is empty, so the response is ignored.
        new UseRecordsRequest(new Pipe<String, String>()
        {

            @Override
            public void handleOutput(String item)
            {
                this.handleInput(item);
            }

            @Override
            public void handleInput(String input)
            {
            }
        }).queryUseRecords(Clock.currentMillis());
    }

    private void initViews(View view)
    {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);

        if (this.showBack)
        {
            toolbar.setBackOnClick(this::onBackClick);
        }

        // The title is blanked, leaving only the back and scan controls.
        toolbar.setTitleText("");
        toolbar.setRightIcon(R.mipmap.scan);
        toolbar.setRightOnclick(this::onScanClick);

        this.introduceImage = view.findViewById(R.id.app_introduce);
    }

    private void onBackClick(View v)
    {
        this.handleBackPressed();
    }

    private void onScanClick(View v)
    {
        Activity activity = getActivity();

        // The permission callback below needs the activity, so a detached fragment does nothing.
        if (activity == null)
        {
            return;
        }

        // A parent who is not logged in is sent to the permission screen (argument 0) instead of
        // the scanner.
        if (!GuideStore.isParentLogin())
        {
            FragmentRouter.navigateToPermission(getFragmentManager(), 0);
            return;
        }

        // Camera and storage must both be granted before the scanner opens. Any denial shows a
        // toast and nothing else.
        AndPermission.with(this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(permissions -> this.startCapture(activity, permissions)).onDenied(AppIntroducePFragment::showCameraDenied)
                .start();
    }

    private void startCapture(Activity activity, List<String> list)
    {
        Intent intent = new Intent(activity, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        // The beep setting makes the scanner play a sound when it reads a code.
        config.setPlayBeep(true);
        intent.putExtra("zxingConfig", config);
        // SCAN_CODE lets onActivityResult recognise this result among others.
        this.startActivityForResult(intent, RequestCodes.SCAN_CODE);
    }

    private static void showCameraDenied(List<String> list)
    {
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.no_camera_p);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        ZLog.vNoOut(TAG8, "requestCode" + requestCode);

        // Non-OK results, such as a cancelled scan, are dropped with no message.
        if (resultCode == Activity.RESULT_OK)
        {
            if ((requestCode == RequestCodes.SCAN_CODE) && (data != null))
            {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                {
                    String result = bundle.getString("codedContent");
                    ZLog.vNoOut(TAG8, result);

                    if (!TextUtils.isEmpty(result))
                    {
                        // Halo URLs are matched before any decoding and return early, so they
                        // never reach the base64 branch.
                        if (result.contains("http://qr.example/halo/"))
                        {
                            this.handleHaloCode(result);
                            return;
                        }
                        else
                        {
                            String decodeResult = QRSrcCreateUtils.base64Decode(result);

                            // An empty decode result means the text was not valid for this app, so
                            // an error dialog is shown.
                            if (TextUtils.isEmpty(decodeResult))
                            {
                                DialogUtil.showDialog(getActivity(), R.string.scan_error_no_chi);
                                return;
                            }

                            ZLog.vNoOut(TAG8, decodeResult);

                            // Decoded text that lacks this app's package name falls through to the
                            // return below, with no dialog.
                            if (decodeResult.contains(DeviceInfo.getPackageName2()))
                            {
                                this.handleBindCode(decodeResult);
                            }
                            return;
                        }
                    }
                }
            }
            // Reached when the request code is not SCAN_CODE, the intent or its extras are
            // missing, or the scanned text is empty. The generic scan error is shown in all these
            // cases.
            DialogUtil.showDialog(getActivity(), R.string.scan_error);
        }
    }

    private void handleBindCode(String result)
    {
        // getFragmentManager is needed below, so nothing happens once the fragment is detached.
        if (!this.isAdded())
        {
            return;
        }

        QRBean qrBean = QRSrcCreateUtils.parseQrBean(result);
        // Only the "bind" operation is handled; constant-first equals also tolerates a null op.
        if ("bind".equals(qrBean.op))
        {
            new ParentBindFragment().replaceFragment(getFragmentManager(), qrBean);
        }

    }

    private void handleHaloCode(String result)
    {
        // The audit prefix opens the web page in mode 6 and the mandev prefix in mode 7. Any other
        // halo URL is ignored.
        if (result.startsWith("http://qr.example/halo/audit/"))
        {
            new WebPageFragment().replaceFragment(getFragmentManager(), 6, result);
        }
        else if (result.startsWith("http://qr.example/halo/mandev/"))
        {
            new WebPageFragment().replaceFragment(getFragmentManager(), 7, result);
        }
    }

    @Override
    public boolean handleBackPressed()
    {
        if (this.showBack)
        {
            removeFragment(getFragmentManager());
        }

        return true;
    }

    // Scales the introduction image to the screen width, keeping its aspect ratio
    private Bitmap decodeIntroduceBitmap()
    {
        Bitmap bitmap = BitmapFactory.decodeResource(DeviceInfo.getContext().getResources(), R.mipmap.app_introduce);

        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        int screenWidth = DialogUtil.getScreenWidth();
        int screenHeight = (int) (screenWidth * ratio);
        return this.scaleBitmap(bitmap, screenWidth, screenHeight);
    }

    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight)
    {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidht = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidht, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

}
