package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart chart library: a vertical axis; without a set range it spans
 * the data.
 */
public class YAxis extends AxisBase {
    private Float axisMinimum;
    private Float axisMaximum;

    public void setAxisMinimum(float min) {
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public float getAxisMinimum(float dataMin) {
        return axisMinimum != null ? axisMinimum : Math.min(0f, dataMin);
    }

    public float getAxisMaximum(float dataMax) {
        return axisMaximum != null ? axisMaximum : dataMax;
    }
}
