/*
 * Builds one ImageLoader2 lazily, combining a byte-sized LRU memory cache with a copy of the
 * shared OkHttp client that has a disk cache added.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ImageLoaderProvider {
    private static ImageLoader2 instance;

    /**
     * Must be set, for example through ImageLoader2.setClient, before the first getInstance, which
     * calls newBuilder on it.
     */
    public static OkHttpClient httpClient;

    public static synchronized ImageLoader2 getInstance(Context context) {
        if (instance != null) {
            return instance;
        }

        // cache size: one fifth of the memory class, at most 5 MB
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // A memory class of 64 gives 13,421,772 bytes, which is capped to 5,242,880; a memory
        // class of 16 gives 3,355,443, which is kept.
        int maxSize = 1024 * 1024 * memClass / 5;

        final MemoryImageCache lruCache = new MemoryImageCache(Math.min(5 * 1024 * 1024, maxSize));
        instance = new ImageLoader2(lruCache, httpClient.newBuilder()
                .cache(buildCache(context))
                .build());
        return instance;
    }

    public static class MemoryImageCache extends LruCache<String, Bitmap> implements ImageLoader2.ImageCache {

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Sizes entries in bytes, so the cache limit is a byte budget.
            return getSize(key, value);
        }

        MemoryImageCache(int maxSize) {
            super(maxSize);
        }

        protected int getSize(String key, Bitmap bitmap) {
            return getBitmapSize(bitmap);
        }

        @Override
        public Bitmap getBitmap(String key) {
            return get(key);
        }

        @Override
        public void putBitmap(String key, Bitmap bitmap) {
            put(key, bitmap);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists from API level 12; older versions multiply row stride by height.
        if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    private static synchronized Cache buildCache(Context context) {
        // A 10 MB OkHttp disk cache in the app's cache directory.
        Cache cache = new Cache(context.getCacheDir(),10 * 1024 * 1024);
        return cache;
    }
}
