package app.fragment;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velnetec.platform.log.ZLog;

/**
 * The screens' way to show an image: a URL goes through the shared ImageLoader2 (memory cache,
 * then OkHttpProvider's client with its disk cache); a local file path is decoded directly.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    public static void load(final String url, final ImageView view) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!isHttpUrl(url)) {
            view.setImageBitmap(BitmapFactory.decodeFile(url));
            return;
        }
        if (ImageLoaderProvider.httpClient == null) {
            ImageLoader2.setClient(OkHttpProvider.getClient());
        }
        ImageLoaderProvider.getInstance(view.getContext()).get(url, new ImageLoader2.ImageListener() {
            @Override
            public void onResponse(ImageLoader2.ImageContainer container, boolean isImmediate) {
                if (container.getBitmap() != null) {
                    view.setImageBitmap(container.getBitmap());
                }
            }

            @Override
            public void onErrorResponse(RequestError error) {
                ZLog.e(TAG, "load " + url + ": " + error);
            }
        });
    }

    public static void loadImage(String url, ImageView view) {
        load(url, view);
    }

    /**
     * Loads only an http(s) URL; anything else leaves the view as it is.
     */
    public static void loadImageIfValid(String url, ImageView view) {
        if (url != null && isHttpUrl(url)) {
            load(url, view);
        }
    }

    private static boolean isHttpUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }
}
