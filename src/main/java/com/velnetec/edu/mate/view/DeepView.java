/*
 * A full-screen translucent overlay that shows only the string it is given in one text view. Its
 * window flags drop the base class's dim-behind flag and add not-focusable and no-limits, so input
 * focus stays with the window underneath and the layout may extend past the screen edges.
 */
package com.velnetec.edu.mate.view;

import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

import app.fragment.DeviceInfo;

public class DeepView extends SuspensionView<String> {
    private static final String TAG = "DeepView";
    private TextView appText;

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.deep_view, null);
    }

    @Override
    protected void bindViews(View view) {
        appText = view.findViewById(R.id.deep_app_text);
    }

    @Override
    protected void bindData(String pkg) {
        appText.setText(pkg);
    }

    @Override
    protected int getWindowFlags() {
        return WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    @Override
    protected int getWindowFormat() {
        return PixelFormat.TRANSLUCENT;
    }

}
