/*
 * White variant of NavigateProgressView. It supplies the white layout and, after the base class
 * applies a step, marks finished steps with the white finish image unless the view is gone.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velnetec.edu.mate.R;

//白色版本
public class BindNavigateWhite extends NavigateProgressView {

    public BindNavigateWhite(Context mContext) {
        this(mContext, null);
    }

    public BindNavigateWhite(Context mContext, AttributeSet attrs) {
        this(mContext, attrs, 0);
    }

    public BindNavigateWhite(Context mContext, AttributeSet attrs, int defStyle) {
        super(mContext, attrs, defStyle);
    }

    @Override
    public void setProgress(NavigateStep step) {
        super.setProgress(step);
        // The images are skipped when the view is GONE after the base update. Cases fall through,
        // so Three marks the first two top labels, while Tow and OwnTow mark only the first.
        if (getVisibility() == GONE) return;
        switch (step) {
            case Three:
                twoTopText.setBackgroundResource(R.mipmap.navigate_white_finish);
            case Tow:
                oneTopText.setBackgroundResource(R.mipmap.navigate_white_finish);
            case OwnTow:
                oneTopText.setBackgroundResource(R.mipmap.navigate_white_finish);
                break;
        }
    }

    @Override
    public int getResource() {
        return R.layout.bind_navigate_white;
    }
}
