/*
 * Shows an introduction image with confirm and cancel buttons. Confirm shows the root fragment and
 * then removes this one, while cancel and back only remove it. The image is decoded and scaled to
 * screen width, keeping its aspect ratio, in a background task. It is set on the ImageView only if
 * the fragment is still added and decoding produced a bitmap.
 */
package app.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;

public class PermissionIntroduceFragment extends BaseFragment {

    private ImageView appIntroImage;

    @Override
    public void setUserVisibleHint(boolean hidden) {
        super.setUserVisibleHint(hidden);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission_introduce, container, false);

        view.setClickable(true);
        initViews(view);
        loadIntroImage();
        return view;
    }

    /**
     * 铺设图片
     */
    private void loadIntroImage() {
        // The raw AsyncTask decodes the bitmap in doInBackground, and onPostExecute sets it on the
        // main thread; the Object casts bridge the untyped generics.
        AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return loadIntroBitmap((Void[]) objects);
            }

            @Override
            protected void onPostExecute(Object o) {
                showIntroBitmap((Bitmap) o);
            }

            protected Bitmap loadIntroBitmap(Void... voids) {
                return decodeIntroBitmap();
            }

            protected void showIntroBitmap(Bitmap bitmap) {
                // isAdded skips views of a fragment removed during decoding, and the null check
                // covers decodeIntroBitmap returning null when the context was already gone.
                if (isAdded() && null != bitmap) {
                    appIntroImage.setImageBitmap(bitmap);
                }
            }
        };
        TaskExecutor.getInstance().executeTask(asyncTask, new Void[0]);
    }

    private void initViews(View view) {
        EduToolbar eduToolbar = view.findViewById(R.id.toolbar);
        eduToolbar.setBackOnClick(this::onBackClick);
        appIntroImage = view.findViewById(R.id.app_introduce);
        view.findViewById(R.id.confirm).setOnClickListener(this::onConfirmClick);
        view.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);
    }

    /**
     * 返回
     *
     * @param view View
     */
    private void onBackClick(View view) {
        handleBackPressed();
    }

    /**
     * 确认
     *
     * @param view View
     */
    private void onConfirmClick(View view) {


        // The root fragment is shown first and this one removed afterwards, both through the same
        // fragment manager.
        FragmentRouter.showRootFragment(getFragmentManager());
        handleBackPressed();
    }

    /**
     * 取消
     *
     * @param view View
     */
    private void onCancelClick(View view) {
        handleBackPressed();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    private Bitmap decodeIntroBitmap() {
        Context context = getContext();
        // A null context means the fragment is detached; null is returned and showIntroBitmap
        // leaves the image empty.
        if (context == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.permission_introduce);
        // Height-to-width ratio of the source. For example, a 1000x2000 image on a 1080-pixel-wide
        // screen gives scale 2.0 and a target size of 1080x2160.
        float scale = ((float) bitmap.getHeight()) / ((float) bitmap.getWidth());
        int screenWidth = DialogUtil.getScreenWidth();
        int screenHeight = (int) (scale * screenWidth);
        return scaleBitmap(bitmap, screenWidth, screenHeight);
    }

    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Separate factors per axis; continuing the example, both are 1.08, so the proportions
        // hold. The final true argument asks createBitmap to filter while scaling.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }
}
