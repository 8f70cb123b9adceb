/*
 * A Dialog whose show and dismiss never throw to the caller. Calls from the main looper run at
 * once, and others are handed to TaskExecutor.post and run later. Showing is skipped when the
 * hosting Activity is finishing, and any Throwable from the base show or dismiss is swallowed.
 */
package com.velnetec.edu.mate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import app.fragment.TaskExecutor;

public class SafeDialog extends Dialog {
    public SafeDialog(Context context) {
        super(context);
    }

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void show() {
        // Off the main looper the call returns before the dialog is shown, so isShowing right
        // after it may still be false.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            showSafely();
        } else {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    showSafely();
                }
            });
        }
    }

    @Override
    public void dismiss() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            dismissSafely();
        } else {
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    dismissSafely();
                }
            });
        }
    }

    private void showSafely() {
        if (isHostFinishing(getContext())) {
            return;
        }
        try {
            super.show();
        } catch (Throwable ignored) {
        }
    }

    private void dismissSafely() {
        try {
            super.dismiss();
        } catch (Throwable ignored) {
        }
    }

    private boolean isHostFinishing(Context context) {
        // Looks only one level deep: at the context itself, or at the base of a ContextWrapper.
        // Any other context counts as not finishing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()){
                return true;
            }
        }else if(context instanceof ContextWrapper){
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext instanceof Activity && ((Activity)baseContext).isFinishing()){
                return true;
            }
        }
        return false;
    }
}
