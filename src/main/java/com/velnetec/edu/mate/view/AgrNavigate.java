/*
 * Shows a three-step agreement progress bar by inflating a layout into this frame and keeping its
 * three text labels. setProgress enables the labels up to the given step, and two setters change
 * the text of the first two labels.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * 协议页面进度UI
 */
public class AgrNavigate extends FrameLayout {
    public static final int STEP_ONE = 1;
    public static final int STEP_TWO = 2;
    public static final int STEP_THREE = 3;
    private TextView oneText;
    private TextView twoText;
    private TextView threeText;

    public AgrNavigate(Context mContext) {
        this(mContext, null);
    }

    public AgrNavigate(Context mContext, AttributeSet attrs) {
        this(mContext, attrs, 0);
    }

    public AgrNavigate(Context mContext, AttributeSet attrs, int defStyle) {
        super(mContext, attrs, defStyle);
        inflate(mContext, R.layout.agr_navigate, this);
        initViews();
    }

    private void initViews() {
        oneText = (TextView) findViewById(R.id.agr_one);
        twoText = (TextView) findViewById(R.id.agr_tow);
        threeText = (TextView) findViewById(R.id.agr_three);
    }

    /**
     * @param step （1，2，3）
     */
    public void setProgress(int step) {
        // Cases fall through with no break until STEP_ONE, so step 3 enables all three labels,
        // step 2 the first two, and step 1 only the first. Any other value changes nothing, and no
        // label is disabled again here.
        switch (step) {
            case STEP_THREE:
                threeText.setEnabled(true);
            case STEP_TWO:
                twoText.setEnabled(true);
            case STEP_ONE:
                oneText.setEnabled(true);
                break;
        }
    }

    public void setAgrOne(@StringRes int resId) {
        oneText.setText(resId);
    }

    public void setAgrTow(@StringRes int resId) {
        twoText.setText(resId);
    }
}
