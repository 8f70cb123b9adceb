package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for the MPAndroidChart chart library (not served by a reachable registry): a plain
 * bar chart that keeps its data and draws one bar an entry, with axis labels from the axes'
 * formatters. It neither zooms nor scrolls, and draws no description or legend.
 */
public class BarChart extends View {
    private static final float BAR_WIDTH = 0.85f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private BarData data;
    private boolean touchEnabled = true;
    private boolean drawBarShadow;
    private boolean drawGridBackground;
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * This chart does not zoom: accepted and ignored.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * This chart does not zoom: accepted and ignored.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * Widens the x range by half a bar on each side so the outer bars show whole.
     */
    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = 0f, yMax = 0f;
        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        float pad = fitBars ? BAR_WIDTH / 2 : 0f;
        xMin -= pad;
        xMax += pad;
        YAxis yAxis = axisLeft.isEnabled() || !axisRight.isEnabled() ? axisLeft : axisRight;
        yMin = yAxis.getAxisMinimum(yMin);
        yMax = yAxis.getAxisMaximum(yMax);
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }

        float textSize = 10 * getResources().getDisplayMetrics().density;
        paint.setTextSize(textSize);
        float left = getPaddingLeft() + (axisLeft.isEnabled() ? labelWidth(axisLeft, yMin, yMax) : 0);
        float right = getWidth() - getPaddingRight() - (axisRight.isEnabled() ? labelWidth(axisRight, yMin, yMax) : 0);
        boolean xBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float xLabels = xAxis.isEnabled() ? textSize * 1.5f : 0;
        float top = getPaddingTop() + (xBottom ? textSize / 2 : xLabels);
        float bottom = getHeight() - getPaddingBottom() - (xBottom ? xLabels : textSize / 2);
        if (right <= left || bottom <= top) {
            return;
        }
        float sx = (right - left) / (xMax - xMin);
        float sy = (bottom - top) / (yMax - yMin);

        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        int xCount = Math.max(2, xAxis.getLabelCount());
        for (int i = 0; i < xCount; i++) {
            float v = xMin + pad + (xMax - xMin - 2 * pad) * i / (xCount - 1);
            float x = left + (v - xMin) * sx;
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, top, x, bottom, paint);
            }
            if (xAxis.isEnabled()) {
                canvas.drawText(xAxis.getFormattedLabel(v), x, xBottom ? bottom + textSize * 1.2f : top - textSize * 0.3f, paint);
            }
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xBottom ? bottom : top;
            canvas.drawLine(left, y, right, y, paint);
        }
        drawYAxis(canvas, axisLeft, left, top, bottom, yMin, yMax, true);
        drawYAxis(canvas, axisRight, right, top, bottom, yMin, yMax, false);

        for (BarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x0 = left + (e.getX() - BAR_WIDTH / 2 - xMin) * sx;
                float x1 = left + (e.getX() + BAR_WIDTH / 2 - xMin) * sx;
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(x0, top, x1, bottom, paint);
                }
                float v = Math.max(yMin, Math.min(yMax, e.getY()));
                float zero = Math.max(yMin, Math.min(yMax, 0f));
                rect.set(x0, bottom - (Math.max(v, zero) - yMin) * sy, x1, bottom - (Math.min(v, zero) - yMin) * sy);
                paint.setColor(set.getColor());
                canvas.drawRect(rect, paint);
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(String.valueOf(e.getY()), rect.centerX(), rect.top - textSize * 0.3f, paint);
                }
            }
        }
    }

    private float labelWidth(AxisBase axis, float min, float max) {
        float width = 0;
        int count = Math.max(2, axis.getLabelCount());
        for (int i = 0; i < count; i++) {
            width = Math.max(width, paint.measureText(axis.getFormattedLabel(min + (max - min) * i / (count - 1))));
        }
        return width + paint.getTextSize() / 2;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float x, float top, float bottom, float min, float max,
                           boolean leftSide) {
        if (!axis.isEnabled()) {
            return;
        }
        paint.setColor(Color.GRAY);
        paint.setTextAlign(leftSide ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float gap = paint.getTextSize() / 4;
        int count = Math.max(2, axis.getLabelCount());
        for (int i = 0; i < count; i++) {
            float v = min + (max - min) * i / (count - 1);
            float y = bottom - (bottom - top) * i / (count - 1);
            if (axis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, y, leftSide ? getWidth() - getPaddingRight() : getPaddingLeft(), y, paint);
            }
            canvas.drawText(axis.getFormattedLabel(v), leftSide ? x - gap : x + gap, y + paint.getTextSize() / 3, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            canvas.drawLine(x, top, x, bottom, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }
}
