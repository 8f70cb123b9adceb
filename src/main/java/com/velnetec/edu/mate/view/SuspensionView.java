/*
 * Base for full-screen windows added directly to WindowManager, built through hooks that
 * subclasses fill in. show does nothing without overlay permission. On first show it sets the
 * shown flag at once and posts attachView, which builds the window params and calls createView,
 * bindViews and bindData before addView; a show while already displayed only reposts bindData.
 * hide clears the flag, calls onHidden on the caller's thread and posts detachView, which calls
 * onDetach before removing the view. A failed attach resets the flag so the next show tries again.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import com.velnetec.platform.log.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

import app.fragment.DeviceInfo;
import app.fragment.PermissionHelper;
import app.fragment.TaskExecutor;

public abstract class SuspensionView<V> {

    private static final String TAG = "SuspensionViewBase";

    private WindowManager windowManager;
    /**
     * Set synchronously in show and hide, ahead of the posted window work, so repeated calls see
     * the new state at once.
     */
    private final AtomicBoolean isShown = new AtomicBoolean(false);
    private WindowManager.LayoutParams layoutParams;
    private View view;

    public synchronized void show(final V v) {
        if (!PermissionHelper.canDrawOverlays()) {
            return;
        }
        if (isShown.get()) {
            // When already shown, only the data is rebound, so bindData must cope with being
            // called many times on the same views.
            TaskExecutor.getInstance().post(() -> bindDataSafely(v));
            return;
        }
        isShown.set(true);
        TaskExecutor.getInstance().post(() -> attachView(v));
    }

    private void attachView(V v) {
        try {
            windowManager = (WindowManager) DeviceInfo.getContext().getSystemService(Context.WINDOW_SERVICE);
            int windowFlags = this.getWindowFlags();
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            // The window type depends on overlay permission and API level.
            layoutParams.type = WindowTypes.getWindowType();
            layoutParams.flags = windowFlags;
            layoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            layoutParams.format = this.getWindowFormat();
            view = createView();
            bindViews(view);
            bindData(v);
            // The views are bound before addView, so the window appears already filled in.
            windowManager.addView(view, layoutParams);
        } catch (Throwable ignored) {
            ZLog.e(TAG, ignored.toString());
            // Clearing the flag after a failure lets a later show attempt a full attach again.
            view = null;
            isShown.set(false);
        }
    }

    private void bindDataSafely(V v) {
        try {
            bindData(v);
        } catch (Throwable ignored) {
            ZLog.e(TAG, ignored.toString());
        }
    }

    public synchronized void hide() {
        if (!isShown.get()) return;
        TaskExecutor.getInstance().post(() -> detachView());
        isShown.set(false);
        // onHidden runs immediately on the calling thread, before the posted detach has removed
        // the window.
        onHidden();
    }

    private void detachView() {
        try {
            if (windowManager != null) {
                // onDetach runs before removeView, while the view is still attached.
                onDetach();

                // remove views
                windowManager.removeView(view);
                view = null;
            }
        } catch (Exception ignored) {
            ZLog.e(TAG, ignored.toString());
            view = null;
            isShown.set(false);
        }
    }

    protected abstract View createView();

    protected abstract void bindViews(View view);

    /**
     * Does nothing by default. Subclasses fill the views from the value here, on the first attach
     * and on every later show.
     */
    protected void bindData(V v) {
    }

    protected int getWindowFlags() {
        return WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    protected int getWindowFormat() {
        return PixelFormat.UNKNOWN;
    }

    protected void onHidden() {
    }

    protected void onDetach() {
    }

    protected WindowManager getWindowManager() {
        return windowManager;
    }

    public boolean isShowing() {
        return isShown.get();
    }
}
