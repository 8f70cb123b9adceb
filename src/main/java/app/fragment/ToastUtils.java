package app.fragment;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts; callers on any thread are moved to the main thread.
 */
public class ToastUtils {

    public static void showToastRes(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showToast(final Context context, final String text) {
        final Context app = context.getApplicationContext();
        TaskExecutor.getInstance().postToMain(() -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show());
    }
}
