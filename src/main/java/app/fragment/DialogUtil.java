package app.fragment;

/**
 * Strings, dialogs, toasts and the soft keyboard for screens and overlays.
 */
public class DialogUtil {

    private static final String TAG = "DialogUtil";

    public static String getString(int resId) {
        return DeviceInfo.getContext().getString(resId);
    }
}
