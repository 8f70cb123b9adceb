package app.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Strings, message dialogs, toasts and the soft keyboard for screens and overlays. The dialogs
 * shown through here are kept until closed, so dismissAll can close them from anywhere.
 */
public class DialogUtil {

    private static final String TAG = "DialogUtil";

    private static final List<Dialog> shown = new ArrayList<>();

    /** Called once when a hint dialog closes, whichever way. */
    public interface OnDismissListener {
        void dismiss();
    }

    public static String getString(int resId) {
        return DeviceInfo.getContext().getString(resId);
    }

    public static int getScreenWidth() {
        return DeviceInfo.getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static void showDialog(Activity activity, int msgId) {
        showDialog(activity, msgId, null);
    }

    /** A message with one OK button; then runs after it closes. */
    public static void showDialog(Activity activity, int msgId, final Runnable then) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Dialog dialog = new AlertDialog.Builder(activity)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(d -> {
            shown.remove(dialog);
            if (then != null) {
                then.run();
            }
        });
        shown.add(dialog);
        dialog.show();
    }

    public static void show(Activity activity, int msgId, Runnable then) {
        showDialog(activity, msgId, then);
    }

    public static void showMessage(Activity activity, int msgId) {
        showDialog(activity, msgId, null);
    }

    public static void showMessageThen(Activity activity, int msgId, Runnable then) {
        showDialog(activity, msgId, then);
    }

    public static void showError(Activity activity, int msgId) {
        showDialog(activity, msgId, null);
    }

    public static void showHintDialog(Activity activity, int msgId, final OnDismissListener listener) {
        showDialog(activity, msgId, listener == null ? null : listener::dismiss);
    }

    /** A toast, for callers without a screen. */
    public static void showMessage(String text) {
        ToastUtils.showToast(DeviceInfo.getContext(), text);
    }

    public static void showToast(Context context, int msgId) {
        Toast.makeText(context != null ? context : DeviceInfo.getContext(), msgId, Toast.LENGTH_SHORT).show();
    }

    public static void dismissAll() {
        for (Dialog dialog : new ArrayList<>(shown)) {
            dialog.dismiss();
        }
    }

    public static void dismiss() {
        dismissAll();
    }

    public static void dismissDialog() {
        dismissAll();
    }

    /** A full-screen page (the audit QR page) has come up over the app: it closes the dialogs. */
    public static void onAuditPageShown() {
        dismissAll();
    }

    /** The parent approved the app pkg: it opens, so the child can use it. */
    public static void onAuditApproved(String pkg) {
        Context context = DeviceInfo.getContext();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void requestFocus(EditText editText) {
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
    }

    public static void showKeyboard(EditText editText) {
        requestFocus(editText);
        inputMethods().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Shows the keyboard for whatever view has the focus. */
    public static void showKeyboard() {
        inputMethods().toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    public static void hideKeyboard(View view) {
        inputMethods().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftInput(View view) {
        hideKeyboard(view);
    }

    private static InputMethodManager inputMethods() {
        return (InputMethodManager) DeviceInfo.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
