package app.fragment;

import android.support.v4.app.FragmentManager;

import com.velnetec.platform.log.ZLog;

/**
 * Opens a tutorial video over the current screen; the id picks the video the server names
 * (chkvtip).
 */
public class VideoLauncher {
    private static final String TAG = "VideoLauncher";

    public static void showTutorial(FragmentManager fm, int id) {
        ZLog.c(TAG, "showTutorial " + id);
        new VideoFragment().addFragment(fm, id);
    }

    public static void launch(FragmentManager fm, int id) {
        showTutorial(fm, id);
    }

    public static void show(FragmentManager fm, int id) {
        showTutorial(fm, id);
    }
}
