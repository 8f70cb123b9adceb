package app.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * A canned request for getting an image at a given URL and calling back with a decoded {@link Bitmap}.
 */
public class BitmapRequest extends ImageRequestBase<Bitmap> {

    private static final int RETRY_COUNT = 2;

    /**
     * Lock to guard around all calls to Bitmap Factory
     */
    private static final Object DECODE_LOCK = new Object();

    private final ParseResult.Listener<Bitmap> listener;
    private final Bitmap.Config config;
    private final int maxWidth;
    private final int maxHeight;
    /* downsize the length and the width to this factor during decoding. */
    private static final float SAMPLE_STEP = 2;
    private final ImageView.ScaleType scaleType;
    private static final int SIZE_LIMIT = 1000;


    /**
     * Creates a new image request, decoding to a maximum specified width and height. If both width and height
     * are zero, the image will be decoded to its natural size.
     *
     * @param url URL of the image
     * @param listener Listener to receive the decoded bitmap
     * @param maxWidth Maximum width to decode this bitmap to, or zero for none
     * @param maxHeight Maximum height to decode this bitmap to, or zero for none
     * @param scaleType The ImageViews ScaleType used to calculate the needed image size.
     * @param decodeConfig Format to decode the bitmap to
     * @param errorListener Error listener
     */
    public BitmapRequest(String url, ParseResult.Listener<Bitmap> listener, int maxWidth, int maxHeight,ImageView.ScaleType scaleType,
                         Bitmap.Config decodeConfig, final ParseResult.ErrorListener errorListener) {
        super(0, url, errorListener);
        this.listener = listener;
        this.config = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = scaleType;
    }

    public BitmapRequest(String url, ParseResult.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                         Bitmap.Config decodeConfig, final ParseResult.ErrorListener errorListener) {
        super(0, url, errorListener);
        this.listener = listener;
        this.config = decodeConfig;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.scaleType = ImageView.ScaleType.CENTER_INSIDE;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * Resolve desired dimensions
     */
    private static int resolveDimension(int reqAttr, int reqAttrOther, int imgAttr, int imgAttrOther, ImageView.ScaleType scaleType) {
        // If no dimensions were specified, then we can only use the original image size
        if (reqAttr == 0 && reqAttrOther == 0) {
            return imgAttr;
        }

        // If ScaleType is fit, just fit!
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return (reqAttr == 0 ? imgAttr : reqAttr);
        }

        // Otherwise we return requested size unless it will exceed
        // the image dimensions
        if (reqAttr == 0) {
            // If no requested size is present, we'll use the image dimension scaled to the max
            // of the other dimension
            return (int) (imgAttr * ((double) reqAttrOther / imgAttrOther));
        } else if (reqAttrOther == 0) {
            // If no requested other is present, we'll use the requested dimension
            return reqAttr;
        } else {
            // Compute the dimensions that keep the original image aspect ratio
            double ratio = (double) imgAttrOther / imgAttr;
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                return (reqAttr * ratio < reqAttrOther)
                        ? (int) (reqAttrOther / ratio) : reqAttr;
            } else {
                return (reqAttr * ratio > reqAttrOther)
                        ? (int) (reqAttrOther / ratio) : reqAttr;
            }
        }
    }

    @Override
    public ParseResult<Bitmap> parseNetworkResponse(NetworkResponse response) {
        // Serialize all decodes on a global lock.
        synchronized (DECODE_LOCK) {
            try {
                return decodeBitmap(response);
            } catch (Throwable t) {
                RequestLog.log("Caught OOM for %d byte image, url=%s", response.data.length, getUrl());
                return ParseResult.error(new ImageLoadError(t));
            }
        }
    }

    /** The real guts of {@link #parseNetworkResponse}. */
    private ParseResult<Bitmap> decodeBitmap(NetworkResponse response) {
        byte[] data = response.data;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        Bitmap bitmap;
        // With no size limits the image is decoded at full size in the requested config.
        if (this.maxWidth == 0 && this.maxHeight == 0) {
            opts.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        } else {
            // If we have to resize this image, first get the natural bounds.
            opts.inJustDecodeBounds = true;
            // This pass reads only the dimensions into outWidth and outHeight and allocates no
            // pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int actualWidth = opts.outWidth;
            int actualHeight = opts.outHeight;

            // Then compute the dimensions we would like to decode to.
            int desiredWidth = resolveDimension(maxWidth, maxHeight,
                    actualWidth, actualHeight, scaleType);
            int desiredHeight = resolveDimension(maxHeight, maxWidth,
                    actualHeight, actualWidth, scaleType);

            // Decode to the nearest power of two scaling factor.
            opts.inJustDecodeBounds = false;
            // Prefer quality over speed when decoding.
            opts.inPreferQualityOverSpeed = true;
            // Ordinary pre-downsizing.
            opts.inSampleSize = computeInSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);
            Bitmap tempBitmap =
                    BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            // If necessary, scale down to the maximal acceptable size.
            if (tempBitmap != null && (tempBitmap.getWidth() > desiredWidth ||
                    tempBitmap.getHeight() > desiredHeight)) {
                bitmap = Bitmap.createScaledBitmap(tempBitmap,
                        desiredWidth, desiredHeight, true);
                tempBitmap.recycle();
            } else {
                bitmap = tempBitmap;
            }
        }

        // The decoder returns null for data it cannot read. That becomes an ImageLoadError
        // carrying the response status.
        if (bitmap == null) {
            return ParseResult.error(new ImageLoadError(response));
        } else {
            return ParseResult.success(bitmap);
        }
    }

    @Override
    public void deliverResponse(Bitmap response) {
        listener.onResponse(response);
    }

    /**
     * Returns the largest power-of-two divisor for use in downscaling a bitmap
     * that will not result in the scaling past the desired dimensions.
     *
     * @param actualWidth Actual width of the bitmap
     * @param actualHeight Actual height of the bitmap
     * @param desiredWidth Desired width of the bitmap
     * @param desiredHeight Desired height of the bitmap
     */
    static int computeInSampleSize(int actualWidth, int actualHeight, int desiredWidth, int desiredHeight) {
        // The smaller ratio is used so that neither side drops below its desired size. Example:
        // 4000x3000 to 300x300 gives ratios 13.3 and 10, so n steps 1, 2, 4, 8 and stops, because
        // 16 is over 10. That decodes to 500x375.
        double wr = (double) actualWidth / desiredWidth;
        double hr = (double) actualHeight / desiredHeight;
        double ratio = Math.min(wr, hr);
        float n = 1.0f;
        while ((n * SAMPLE_STEP) <= ratio) {
            n *= SAMPLE_STEP;
        }
        return (int) n;
    }



}
