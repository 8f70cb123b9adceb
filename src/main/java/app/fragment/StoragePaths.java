/*
 * Resolves the app's log, download and image directories, under external storage or under the
 * app's internal files directory. Each getter passes its directory through
 * FileUtils.recreateDirectory before returning it, so every call touches the file system. The app
 * log directory nests inside the log directory.
 */
package app.fragment;

import android.os.Environment;

import java.io.File;

public class StoragePaths {
    private static final String LOG_DIR = "edu/log";
    private static final String APP_LOG_DIR = "edu/log/app";
    private static final String DOWNLOAD_DIR = "edu/download";

    private static final String IMG_DIR = "img";
    private static final String IMG_CACHE_DIR = "edu/img";

    public static String getAppLogPath() {
        File f = new File(getExternalRoot(), APP_LOG_DIR);
        FileUtils.recreateDirectory(f);
        return f.getAbsolutePath();
    }

    public static File getLogDir() {
        File f = new File(getExternalRoot(), LOG_DIR);
        FileUtils.recreateDirectory(f);
        return f;
    }

    /**
     * Every external path is built relative to this root.
     */
    public static File getExternalRoot() {
        return Environment.getExternalStorageDirectory();
    }

    public static String getDownloadPath() {
        File downloadPath = new File(getExternalRoot(), DOWNLOAD_DIR);
        FileUtils.recreateDirectory(downloadPath);
        return downloadPath.getAbsolutePath();
    }

    public static String getInternalImgPath() {
        // The only path here in internal storage, under the app's private files directory.
        File dir = new File(DeviceInfo.getContext().getFilesDir(), IMG_DIR);
        FileUtils.recreateDirectory(dir);
        return dir.getAbsolutePath();
    }

    public static String getImgPath() {
        File downloadPath = new File(getExternalRoot(), IMG_CACHE_DIR);
        FileUtils.recreateDirectory(downloadPath);
        return downloadPath.getAbsolutePath();
    }
}
