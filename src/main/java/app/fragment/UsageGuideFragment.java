/*
 * Explains usage access, opens the system settings for it on request, and moves to the next
 * fragment once PermissionHelper.isAppsManagerReady() reports true. The check runs in onResume, so
 * returning from settings advances the flow. If the check is still false, the page stays.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class UsageGuideFragment extends BaseFragment {
    /**
     * 应用使用情况说明
     */
    private static final String TAG = "OpenUsageFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is hidden as soon as the fragment is created.
        hideStatusBar();
    }

    @Override
    public
    @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_open_usage, container, false);

        root.findViewById(R.id.open_permission).setOnClickListener(UsageGuideFragment::onPermissionClick);
        root.findViewById(R.id.settings_play_video).setOnClickListener(this::onVideoClick);

        return root;
    }

    private static void onPermissionClick(View v) {
        PermissionHelper.openUsageAccessSettings();
    }

    private void onVideoClick(View v) {
        // Launches a video through the fragment manager with parameter 7.
        VideoLauncher.launch(getFragmentManager(), 7);
    }

    private void finishActivity() {
        if (PermissionHelper.isAppsManagerReady()) {
            showNextFragment();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so an already passing check skips this page
        // immediately.
        finishActivity();
    }
}
