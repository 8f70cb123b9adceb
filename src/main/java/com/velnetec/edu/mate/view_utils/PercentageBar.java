package com.velnetec.edu.mate.view_utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * One labelled percentage row: icon, name, a bar filled to the current value (0..100) and the
 * value as "n%".
 */
public class PercentageBar extends LinearLayout {

    private final ImageView icon;
    private final TextView name;
    private final ProgressBar bar;
    private final TextView number;

    public PercentageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        name = new TextView(context);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        number = new TextView(context);
        addView(icon);
        addView(name);
        addView(bar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(number);
    }

    public void setColors(int barColorRes, int textColorRes) {
        bar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), barColorRes)));
        name.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
    }

    public void setPbNumberColor(int colorRes) {
        number.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setPbName(int strRes) {
        name.setText(strRes);
    }

    public void setPbIcon(int mipmapRes) {
        icon.setImageResource(mipmapRes);
    }

    public void setPbBarCurrent(int percent) {
        bar.setProgress(percent);
        number.setText(percent + "%");
    }
}
