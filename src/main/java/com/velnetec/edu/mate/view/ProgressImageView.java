/*
 * ImageView that draws a progress arc over its image. setProgress turns a fraction into a sweep
 * angle and requests a redraw, and onDraw paints the arc after the image.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.velnetec.edu.mate.R;

import app.fragment.DeviceInfo;

/**
 * 图片上可以显示一个外部圆环
 */
public class ProgressImageView extends android.support.v7.widget.AppCompatImageView {
    /**
     * Arc length in degrees. Only values from 1 to 360 draw anything, so 0 shows no ring.
     */
    private int sweepAngle = 0;
    private int strokeWidth = 3;

    private Paint paint;

    public ProgressImageView(Context context) {
        super(context);
        initPaint();
    }

    public ProgressImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public ProgressImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first, so the arc lies on top of it.
        super.onDraw(canvas);
        if (sweepAngle > 0 && sweepAngle <= 360) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(DeviceInfo.getContext().getResources().getColor(R.color.color2));
            paint.setStyle(Paint.Style.STROKE);
            // The oval is inset by the stroke width on each side, so the 3 px stroke, which is
            // centered on the path, stays inside the view.
            RectF oval2 = new RectF();
            oval2.left = strokeWidth;
            oval2.top = strokeWidth;
            oval2.right = getMeasuredWidth() - strokeWidth;
            oval2.bottom = getMeasuredHeight() - strokeWidth;
            // Starts at -90 degrees, the top, and runs clockwise.
            canvas.drawArc(oval2, -90, sweepAngle, false, paint);  //绘制圆弧
        }
    }

    public void setProgress(int total, int current) {
        // Multiplies before dividing in int arithmetic: total 7 and current 1 give 360/7 = 51
        // degrees. total must not be zero. postInvalidate lets this be called off the UI thread.
        sweepAngle = current * 360 / total;
        postInvalidate();
    }

}
