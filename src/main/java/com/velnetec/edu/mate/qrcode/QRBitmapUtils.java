/*
 * Renders text as a square QR code bitmap with ZXing. The four public shortcuts only fix options
 * for createQrBitmapWithOptions: level L with margin 1 for the plain code, level H with margin 4
 * for the others. That method encodes a BitMatrix, paints each cell with a colour or a fill-image
 * pixel, then optionally hands the result to overlayBitmap for a centred logo. Bad input or a
 * WriterException gives null.
 */
package com.velnetec.edu.mate.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * 二维码图片生成工具
 */
public class QRBitmapUtils {

    /**
     * 创建二维码
     *
     * @param contents 二维码内容
     * @param dimension 二维码大小
     * @return 二维码图片
     */
    @Nullable
    public static Bitmap createQrBitmap(@Nullable String contents, int dimension) {
        return createQrBitmapWithOptions(contents, dimension, "utf-8", ErrorCorrectionLevel.L.toString(), "1", Color.BLACK,
                Color.WHITE, null, null, 0.f);
    }

    /**
     * 创建二维码
     *
     * @param contents 二维码内容
     * @param dimension 二维码大小
     * @param foregroundColor 前景色
     * @param backgroundColor 背景色
     * @return 二维码图片
     */
    @Nullable
    public static Bitmap createColoredQrBitmap(@Nullable String contents, int dimension,
                                               @ColorInt int foregroundColor, @ColorInt int backgroundColor) {
        return createQrBitmapWithOptions(contents, dimension, "utf-8", ErrorCorrectionLevel.H.toString(), "4", foregroundColor,
                backgroundColor, null, null, 0.f);
    }

    /**
     * 创建二维码
     *
     * @param contents 二维码内容
     * @param dimension 二维码大小
     * @param logo 二维码logo
     * @param scale logo 的缩放
     * @return 二维码图片
     */
    @Nullable
    public static Bitmap createLogoQrBitmapWithScale(String contents, int dimension, @Nullable Bitmap logo, float scale) {
        // The logo covers the centre of the finished code, and the H level lets scanners recover
        // the modules it hides.
        return createQrBitmapWithOptions(contents, dimension, "utf-8", ErrorCorrectionLevel.H.toString(), "4", Color.BLACK,
                Color.WHITE, null, logo, scale);
    }

    /**
     * 创建二维码
     *
     * @param contents 二维码内容
     * @param dimension 二维码大小
     * @param logo 用于填充二维码前景的图片
     * @return 二维码图片
     */
    @Nullable
    public static Bitmap createLogoQrBitmap(String contents, int dimension, Bitmap logo) {
        // Here the image is not a centred logo: it is stretched to the whole dimension and its
        // pixels colour the dark modules, while light modules stay white.
        return createQrBitmapWithOptions(contents, dimension, "utf-8", ErrorCorrectionLevel.H.toString(), "4", Color.BLACK,
                Color.WHITE, logo, null, 0.f);
    }

    /**
     * @param contents 生成二维码的内容
     * @param dimension 二维码图片大小
     * @param charset 二维码编码
     * @param errorCorrection 二维码纠错等级
     * @param margin 二维码边框大小
     * @param foregroundColor 前景色
     * @param backgroundColor 背景色
     * @param logoBitmap 用于填充二维码前景的图片
     * @param overlayBitmap 二维码logo
     * @param scale overlayBitmap 的缩放
     */
    @Nullable
    public static Bitmap createQrBitmapWithOptions(@Nullable String contents, int dimension, @Nullable String charset,
                                                   @Nullable String errorCorrection, @Nullable String margin,
                                                   @ColorInt int foregroundColor, @ColorInt int backgroundColor,
                                                   @Nullable Bitmap logoBitmap, @Nullable Bitmap overlayBitmap, float scale) {
        // Null or empty contents, or a size of zero or less, return null before any encoding work.
        if (TextUtils.isEmpty(contents)) {
            return null;
        }
        if (dimension <= 0) {
            return null;
        }
        try {
            // Only non-empty option strings become hints, so a null or empty charset, level or
            // margin leaves ZXing's default for that setting.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            if (!TextUtils.isEmpty(charset)) {
                // 字符转码格式设置
                hints.put(EncodeHintType.CHARACTER_SET, charset);
            }
            if (!TextUtils.isEmpty(errorCorrection)) {
                // 容错级别设置
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (!TextUtils.isEmpty(margin)) {
                // 空白边距设置
                hints.put(EncodeHintType.MARGIN, margin);
            }
            // 生成二维码
            BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);

            // Scaling the fill image to exactly dimension by dimension keeps getPixel(x, y) in
            // bounds for every cell the loop reads.
            Bitmap logoBitmap2 = logoBitmap == null ? null :
                    Bitmap.createScaledBitmap(logoBitmap, dimension, dimension, false);

            // Pixels are stored row by row: with dimension 200, the cell at x 3, y 2 goes to index
            // 2 * 200 + 3 = 403, and the array holds 40,000 ints.
            int[] pixels = new int[dimension * dimension];
            for (int y = 0; y < dimension; y++) {
                for (int x = 0; x < dimension; x++) {
                    if (matrix.get(x, y)) {
                        // 前景部分
                        if (logoBitmap2 != null) {
                            pixels[y * dimension + x] = logoBitmap2.getPixel(x, y);
                        } else {
                            pixels[y * dimension + x] = foregroundColor;
                        }
                    } else {
                        // 空白部分
                        pixels[y * dimension + x] = backgroundColor;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(dimension, dimension, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
            if (overlayBitmap != null) {
                // 添加logo图片
                bitmap = overlayBitmap(bitmap, overlayBitmap, scale);
            }
            return bitmap;
        } catch (WriterException e) {
            // Only WriterException is caught; it leads to the null return below, while other
            // runtime exceptions reach the caller.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 二维码中加 Logo
     */
    @Nullable
    private static Bitmap overlayBitmap(@Nullable Bitmap bitmap, @Nullable Bitmap overlay, float size) {
        // A null code image gives null and a null overlay returns the code image as is; otherwise
        // a new bitmap is returned and the input is not drawn on.
        if (null == bitmap) {
            return null;
        }
        if (null == overlay) {
            return bitmap;
        }
        // A size outside 0 to 1 falls back to 0.2, so the logo spans one fifth of the code's width
        // and height.
        if (size < 0.0F || size > 1.0F) {
            size = 0.2F;
        }

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();
        int oWidth = overlay.getWidth();
        int oHeight = overlay.getHeight();

        Bitmap canvasBitmap = Bitmap.createBitmap(bWidth, bHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);
        int cx = bWidth / 2;
        int cy = bHeight / 2;
        // The factors make the drawn logo size times the code size: a 400-pixel code, a 100-pixel
        // logo and size 0.2 give 400 * 0.2 / 100 = 0.8, an 80-pixel logo. Width and height scale
        // separately, so a non-square logo is stretched.
        float sx = bWidth * size / oWidth;
        float sy = bHeight * size / oHeight;
        // Scaling about the centre keeps (cx, cy) fixed, so the logo drawn around that point stays
        // centred: ox = 200 - 50 = 150, and its span 150 to 250 shrinks to 160 to 240.
        canvas.scale(sx, sy, cx, cy);
        int ox = cx - oWidth / 2;
        int oy = cy - oHeight / 2;
        canvas.drawBitmap(overlay, ox, oy, null);
        return canvasBitmap;
    }
}
