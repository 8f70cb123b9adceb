package com.velnetec.edu.mate.view_utils;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A page that shows a code to be scanned keeps the screen on and at full brightness while open.
 */
public class ViewUtils {

    public static void onEnterPage(Activity activity) {
        setBright(activity.getWindow(), true);
    }

    public static void onLeavePage(Activity activity) {
        setBright(activity.getWindow(), false);
    }

    private static void setBright(Window window, boolean bright) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = bright ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        window.setAttributes(params);
        if (bright) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
