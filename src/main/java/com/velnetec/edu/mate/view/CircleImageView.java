/*
 * Draws its bitmap clipped to a circle. onMeasure stores the view size and a radius of half the
 * shorter side, and onDraw paints a circle filled with a BitmapShader built from the current
 * drawable. When there is no drawable, or it is not a BitmapDrawable, the normal ImageView drawing
 * is used instead.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * 圆形图片
 */
public class CircleImageView extends AppCompatImageView {
    private Paint paint;
    private Matrix matrix;
    private float radius;
    private float width;
    private float height;

    public CircleImageView(Context mContext) {
        this(mContext, null);
    }

    public CircleImageView(Context mContext, @Nullable AttributeSet attrs) {
        this(mContext, attrs, 0);
    }

    public CircleImageView(Context mContext, @Nullable AttributeSet attrs, int defStyle) {
        super(mContext, attrs, defStyle);
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // Example: a 200x100 view gives radius 50, so the circle is centered at (100, 50) and
        // touches the top and bottom edges.
        radius = Math.min(width, height) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            super.onDraw(canvas);
            return;
        }
        if (drawable instanceof BitmapDrawable) {
            // A new shader is built on each draw, so it reflects the current bitmap and the
            // measured size.
            paint.setShader(createShader((BitmapDrawable) drawable));
            canvas.drawCircle(width / 2, height / 2, radius, paint);
        } else {
            super.onDraw(canvas);
        }
    }

    private BitmapShader createShader(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Scales the bitmap uniformly until it covers both view dimensions. A 100x100 bitmap in a
        // 200x100 view scales by max(2, 1) = 2 to 200x200. Because the shader is anchored at the
        // top left, the circle at (100, 50) shows the upper middle of the scaled image.
        float scale = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight());
        matrix.setScale(scale, scale);
        shader.setLocalMatrix(matrix);
        return shader;
    }
}
