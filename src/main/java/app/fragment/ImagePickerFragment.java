/*
 * Lets the user take a photo or pick one from the gallery, sends it through ClipImageActivity for
 * cropping, and hands the decoded bitmap to the empty protected hook onImageReady. showPopup opens
 * a bottom popup with camera, album and cancel options and dims the window while it is open. Each
 * option checks runtime permissions and, if they are missing, requests them and continues in
 * onRequestPermissionsResult. Gallery and camera results both go through cropImage, and the crop
 * result ends the chain. The camera's target file is kept in imageFile and saved in the instance
 * state so the capture result can still find it.
 */
package app.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.activity.ClipImageActivity;

import java.io.File;

public class ImagePickerFragment extends BaseFragment {
    /**
     * The codes must be distinct: capture, pick and crop share onActivityResult, and the two
     * permission requests share onRequestPermissionsResult.
     */
    private static final int REQUEST_CAPTURE = 100;
    private static final int REQUEST_PICK = 101;
    private static final int REQUEST_CROP = 102;
    private static final int REQUEST_READ_STORAGE = 103;
    private static final int REQUEST_CAMERA_PERMISSION = 104;

    private File imageFile;

    /**
     * Reset to false before each permission request and set to true when a grant starts an action,
     * so a repeated grant callback for the same request does not open the camera or gallery twice.
     */
    private boolean requestInFlight = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the file only when imageFile is still null, so a value this instance already
        // holds is kept.
        if (savedInstanceState != null && imageFile == null) {
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("imageFile", imageFile);
    }

    protected void showPopup() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        //设置contentView
        View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_popupwindow, null);
        TextView tvCamera = (TextView) contentView.findViewById(R.id.btn_camera);
        TextView tvAlbum = (TextView) contentView.findViewById(R.id.btn_photo);
        TextView tvCancel = (TextView) contentView.findViewById(R.id.btn_cancel);
        PopupWindow mPopWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A transparent background together with outside touch lets a tap outside the popup close
        // it.
        mPopWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setFocusable(true);
        //显示PopupWindow
        View rootview = LayoutInflater.from(activity).inflate(R.layout.activity_main, null);
        mPopWindow.showAtLocation(rootview, Gravity.BOTTOM, 0, 0);
        final WindowManager.LayoutParams lp = (activity.getWindow()).getAttributes();
        // Half alpha on the activity window dims everything behind the popup. The dismiss listener
        // sets it back to 1 whichever way the popup closes, since cancel and both options all call
        // dismiss.
        lp.alpha = 0.5f;
        (activity.getWindow()).setAttributes(lp);

        mPopWindow.setOnDismissListener(() -> {
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
        });

        tvCamera.setOnClickListener(view -> onCameraClicked(activity, mPopWindow, view));
        tvAlbum.setOnClickListener(view -> onPhotoClicked(activity, mPopWindow, view));
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPopWindow.dismiss();
            }
        });
    }

    private void onCameraClicked(Activity activity, PopupWindow popupWindow, View v) {
        // The camera opens directly only if both camera and storage are already granted. Otherwise
        // both are requested together under REQUEST_CAMERA_PERMISSION.
        if (PermissionHelper.isCameraGranted() && PermissionHelper.isStorageGranted()) {
            onSecondaryAction();
        } else {
            requestInFlight = false;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA_PERMISSION);
        }
        popupWindow.dismiss();
    }

    private void onPhotoClicked(Activity activity, PopupWindow popupWindow, View v) {
        int check = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            requestInFlight = false;
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE);
        } else {
            onPrimaryAction();
        }
        popupWindow.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // An empty or denied result does nothing, and a grant that arrives while
                // requestInFlight is already true is ignored.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestInFlight) {
                        return;
                    }

                    requestInFlight = true;
                    onSecondaryAction();
                }
                break;

            case REQUEST_READ_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (requestInFlight) {
                        return;
                    }

                    requestInFlight = true;
                    onPrimaryAction();
                }
                break;
        }
    }

    private void onPrimaryAction(){
        Log.d("tester", "*****************打开图库********************");
        //打开图库
        Intent in = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(Intent.createChooser(in, "请选择图片"), REQUEST_PICK);
    }

    private void onSecondaryAction(){
        Log.d("tester", "*****************打开相机********************");
        //打开相机
        imageFile = new File(FileUtils.ensureDirectory(Environment.getExternalStorageDirectory().getPath() + "/image/"), System.currentTimeMillis() + ".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // From API 24 a file URI may not be passed to another app. The camera therefore gets a
        // FileProvider content URI with write permission, and the authority string must match the
        // provider declared for the app.
        if (Build.VERSION.SDK_INT >= 24) {
            cameraIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri imageuri = FileProvider.getUriForFile(DeviceInfo.getContext(), "com.gardatia.cloudphone.install.provider", imageFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageuri);
        } else {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
        }
        startActivityForResult(cameraIntent, REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(data.getData());
                }
                break;

            case REQUEST_CAPTURE:
                // The camera writes to the EXTRA_OUTPUT file, so the URI is rebuilt from imageFile
                // instead of being read from data. This relies on imageFile having survived any
                // recreation.
                if (resultCode == Activity.RESULT_OK) {
                    cropImage(Uri.fromFile(imageFile));
                }
                break;

            case REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri == null) {
                        return;
                    }
                    // BitmapFactory.decodeFile returns null when the file cannot be decoded, so
                    // onImageReady may receive null.
                    onImageReady(BitmapFactory.decodeFile(FileUtils.getPathFromUri(DeviceInfo.getContext(), uri)));
                }
                break;

            default:
                break;
        }
    }

    protected void onImageReady(Bitmap bitmap) {
    }

    /**
     * Does nothing for a null URI or a detached fragment. Otherwise it opens ClipImageActivity on
     * the URI, and the cropped result comes back as REQUEST_CROP.
     */
    public void cropImage(Uri uri) {
        FragmentActivity activity = getActivity();
        if (uri == null || activity == null) {
            return;
        }
        Intent clipImage = new Intent();
        clipImage.setClass(activity, ClipImageActivity.class);
        clipImage.putExtra("type", 2);//去裁剪
        clipImage.setData(uri);
        startActivityForResult(clipImage, REQUEST_CROP);
    }
}
