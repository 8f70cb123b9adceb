package com.velnetec.edu.mate.view_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * One row: icon, name, a bar filled to the current percentage, and the percentage itself.
 */
public class PercentageBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int barColor = Color.GRAY;
    private int nameColor = Color.BLACK;
    private int numberColor = Color.BLACK;
    private String name = "";
    private Bitmap icon;
    private int current;

    public PercentageBar(Context context) {
        this(context, null);
    }

    public PercentageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(12 * density);
    }

    public void setColors(int barColorRes, int textColorRes) {
        barColor = getResources().getColor(barColorRes);
        nameColor = getResources().getColor(textColorRes);
        invalidate();
    }

    public void setPbNumberColor(int colorRes) {
        numberColor = getResources().getColor(colorRes);
        invalidate();
    }

    public void setPbName(int strRes) {
        name = getResources().getString(strRes);
        invalidate();
    }

    public void setPbIcon(int drawableRes) {
        icon = BitmapFactory.decodeResource(getResources(), drawableRes);
        invalidate();
    }

    public void setPbBarCurrent(int percent) {
        current = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (32 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float x = 0;
        if (icon != null) {
            canvas.drawBitmap(icon, null, new RectF(0, h / 4, h / 2, h * 3 / 4), paint);
            x = h / 2 + 4 * density;
        }
        float textY = h / 2 - (paint.descent() + paint.ascent()) / 2;
        paint.setColor(nameColor);
        canvas.drawText(name, x, textY, paint);
        x += 48 * density;
        String number = current + "%";
        float numberWidth = paint.measureText("100%");
        float barWidth = Math.max(0, getWidth() - x - numberWidth - 8 * density);
        paint.setColor(barColor);
        canvas.drawRect(x, h * 3 / 8, x + barWidth * current / 100f, h * 5 / 8, paint);
        paint.setColor(numberColor);
        canvas.drawText(number, getWidth() - numberWidth, textY, paint);
    }
}
