package com.github.mikephil.charting.components;

/**
 * Stand-in for the MPAndroidChart chart library: the chart's description text (this stand-in
 * draws none).
 */
public class Description extends ComponentBase {
}
