package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart chart library: the chart's legend (this stand-in draws none).
 */
public class Legend extends ComponentBase {
}
