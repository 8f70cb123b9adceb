/*
 * Holds a view that is meant to be added as a window through WindowManager and removes it on
 * request. hide posts removeLockView to the main executor. removeLockView removes the view only
 * when a WindowManager is set and then drops the reference. Errors from adding or removing are
 * logged and swallowed rather than thrown.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnetec.platform.log.ZLog;

import app.fragment.TaskExecutor;

public class LockTestView {
    private static final String TAG = "LockTest";
    private View lockView;
    private WindowManager windowManager;

    private void addLockView(WindowManager.LayoutParams layoutParams) {
        try {
            windowManager.addView(lockView, layoutParams);
        } catch (Throwable ignored) {
            ZLog.e(TAG, ignored.toString());
        }
    }

    private TextView messageView;

    private void setMessage(final String message) {
        messageView.setText(message);
    }

    public void hide() {
        TaskExecutor.getInstance().postToMain(LockTestView.this::removeLockView);
    }

    private void removeLockView() {
        try {
            if (windowManager != null) {
                windowManager.removeView(lockView);
                lockView = null;
            }
        } catch (Throwable ignored) {
            ZLog.e(TAG, ignored.toString());
        }
    }

    public void onMessageChanged(String message) {
    }

}
