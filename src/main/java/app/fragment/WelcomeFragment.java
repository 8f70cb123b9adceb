/*
 * Splash screen that hides the status bar when it is created and inflates the welcome layout. A
 * channel code is read off the main thread to choose a store logo at the bottom. Two seconds after
 * the view is created, the inherited showNextFragment is called through TaskExecutor.
 */
package app.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.gardatia.cloudphone.R;

public class WelcomeFragment extends BaseFragment  {

    private ImageView bottomImage;
    private ImageView bottomMeImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);
        view.setClickable(true);
        // The views must be bound before the logo task starts, because its result handler writes
        // to bottomImage.
        bindViews(view);
        loadChannelLogo();
        // The timer is posted each time the view is created, so recreating the view schedules
        // another call.
        TaskExecutor.getInstance().postDelayed(this::showNextFragment, 2_000);
        return view;
    }

    // Shows the store logo for the channel the app was distributed through
    private void loadChannelLogo() {
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return ChannelDetector.readChannelCode();
            }

            @Override
            protected void onPostExecute(Integer channel) {
                // The Integer is unboxed for these comparisons, so values are compared rather than
                // objects. Codes 1004 and 1005 each show their own logo, and any other code hides
                // the image.
                if (channel == 1004) {
                    bottomImage.setImageResource(R.mipmap.maket_mi);
                    bottomImage.setVisibility(View.VISIBLE);
                }else if (channel == 1005) {
                    bottomImage.setImageResource(R.mipmap.maket_360);
                    bottomImage.setVisibility(View.VISIBLE);
                }else{
                    bottomImage.setVisibility(View.GONE);
                }
            }
        };
        TaskExecutor.getInstance().executeTask(asyncTask, new Void[0]);
    }

    private void bindViews(View root) {
        bottomImage = (ImageView) root.findViewById(R.id.welcome_bottom);
        bottomMeImage = (ImageView) root.findViewById(R.id.welcome_bottom_me);
    }


    @Override
    public void onResume() {
        super.onResume();
    }
}
