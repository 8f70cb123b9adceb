/*
 * Displays an introduction picture scaled to the screen width. The picture is decoded and scaled
 * on a background task and set on the main thread. A back button works only when the fragment was
 * shown through replaceFragment, which sets showBack. handleBackPressed always reports the press
 * as handled, and removes the fragment only when showBack is set.
 */
package app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;

public class AppIntroduceFragment extends BaseFragment
{
    private ImageView introduceImage;
    private boolean showBack;

    @Override
    public void replaceFragment(@NonNull FragmentManager fm, Object... args)
    {
        // Set before the superclass call so the flag is already true when initViews builds the
        // toolbar. If the fragment is shown any other way, showBack stays false and the toolbar
        // gets no back handler.
        this.showBack = true;
        super.replaceFragment(fm, args);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_introduce, container, false);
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
                // The task can finish after the fragment has been detached, or with no bitmap. In
                // either case the image is left unchanged.
                if ((isAdded()) && (bitmap != null))
                {
                    introduceImage.setImageBitmap(bitmap);
                }
            }
        };
        // Decoding runs on the executor's thread. onPostExecute then delivers the bitmap on the
        // main thread, where views may be touched.
        TaskExecutor.getInstance().execute(task, new Void[0]);
    }

    private void initViews(View view)
    {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);

        if (this.showBack)
        {
            toolbar.setBackOnClick(this::onBackClick);
        }

        this.introduceImage = view.findViewById(R.id.app_introduce);
    }

    private void onBackClick(View v)
    {
        this.handleBackPressed();
    }

    @Override
    public boolean handleBackPressed()
    {
        if (this.showBack)
        {
            removeFragment(getFragmentManager());
        }

        // Returns true even when showBack is false, so the back press is consumed without removing
        // anything.
        return true;
    }

    // Scales the introduction image to the screen width, keeping its aspect ratio
    private Bitmap decodeIntroduceBitmap()
    {
        Bitmap bitmap = BitmapFactory.decodeResource(DeviceInfo.getContext().getResources(), R.mipmap.app_introduce);

        // Example: a 750x1500 image gives a ratio of 2.0. On a 1080-pixel-wide screen, the target
        // height becomes 2160.
        float ratio = (float) bitmap.getHeight() / bitmap.getWidth();
        int screenWidth = DialogUtil.getScreenWidth();
        int screenHeight = (int) (screenWidth * ratio);
        return this.scaleBitmap(bitmap, screenWidth, screenHeight);
    }

    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight)
    {
        int height = origin.getHeight();
        int width = origin.getWidth();
        // With the example above, both factors are 1.44 (1080/750 and 2160/1500), so the aspect
        // ratio is kept. The filter flag passed to createBitmap smooths the result.
        float scaleWidht = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidht, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

}
