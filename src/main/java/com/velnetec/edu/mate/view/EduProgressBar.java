/*
 * Plain ProgressBar subclass: its three constructors only pass their arguments to ProgressBar and
 * add no behaviour of their own.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class EduProgressBar extends ProgressBar {
    public EduProgressBar(Context context) {
        super(context);
    }

    public EduProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EduProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
