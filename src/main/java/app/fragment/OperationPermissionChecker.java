package app.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.CallLog;
import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import java.io.File;
import java.io.FileWriter;

/**
 * Checks permissions by performing the guarded operation, not by querying the grant state.
 */
public class OperationPermissionChecker {
    private static final String TAG = "OperationPermissions";

    public OperationPermissionChecker() {
    }

    /**
     * The query only exercises the call-log permission. Its cursor is discarded and the result is
     * not checked.
     */
    public static void triggerCallLogRead() {
        try {
            Context context = DeviceInfo.getContext();
            ContentResolver resolver = context.getContentResolver();
            resolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        } catch (Exception e) {
            ZLog.e("OperationPermissions", e.toString());
        }

    }

    // Writes a probe file and reads it back to confirm storage access.
    public static boolean verifyStorageWritable() {
        String testValue = String.valueOf(System.currentTimeMillis());
        FileWriter out = null;
        File testFile = new File(StoragePaths.getAppLogPath(), testValue + ".txt");

        try {
            out = new FileWriter(testFile);
            out.write(testValue);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(out);
        }

        return TextUtils.equals(testValue, FileUtils.readText(testFile));
    }
}
