/*
 * Shows a timed rest screen with the current clock and a close button that also draws progress.
 * addFragment stores the display duration and the remaining time, both given in seconds, before
 * the view exists. onCreateView binds the views, writes the remaining minutes and starts a timer
 * that adds 200 ms of elapsed time per tick until it reaches the duration, then closes the
 * fragment. Closing early through the button reports the unused seconds first. Tearing down the
 * view notifies the visual protection store and cancels the timer.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.store.VisualProtectionStore;
import com.velnetec.edu.mate.view.ProgressImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RestFragment extends BaseFragment {

    private TextView hourMinText;
    private TextView restHintText;
    private ProgressImageView closeView;
    // 展示时间
    private int durationMillis;
    // 剩余时间
    private int remainingMillis;
    private int elapsedMillis;
    private final long tickMillis = 200;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private Timer timer;

    public RestFragment() {
    }

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        super.addFragment(fragmentManager, args);
        // Both values arrive as whole seconds and are kept in milliseconds. With fewer than two
        // arguments they stay 0, so the first tick, at 200 ms elapsed, already closes the screen.
        if (args.length > 1) {
            durationMillis = (Integer) args[0] * 1000;
            remainingMillis = (Integer) args[1] * 1000;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_visual_protection, container, false);
        view.setClickable(true);
        initViews(view);
        finishActivity();
        return view;
    }

    @Override
    public void onDestroyView() {
        Flux.handleEvent(VisualProtectionStore.class, 1);
        stopTimer();
        super.onDestroyView();
    }

    private void finishActivity() {
        // Rounds down to whole minutes: for example, 90000 ms remaining shows 1.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(remainingMillis);
        restHintText.setText(String.valueOf(minutes));
        startTimer();
    }

    private void initViews(View view) {
        hourMinText = view.findViewById(R.id.hour_min);
        restHintText = view.findViewById(R.id.rest_hint);
        closeView = view.findViewById(R.id.rest_hint_close);
        closeView.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view) {
        // Unshown time in milliseconds. For example, a duration of 60000 with 15000 elapsed
        // reports 45 seconds. Nothing is reported once the full duration has passed.
        long seconds = durationMillis - elapsedMillis;
        if (seconds > 0) {
            ReportActRequest.reportAct2("rest", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(seconds)), null);
        }
        finishAsync();
    }

    private void startTimer() {
        // Progress restarts at zero and is drawn once right away, because the first scheduled tick
        // only runs after 200 ms.
        elapsedMillis = 0;
        refreshProgress(elapsedMillis);
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                elapsedMillis += tickMillis;
                // With a duration of 1000, the ticks at 200, 400, 600 and 800 refresh progress,
                // and the tick that reaches 1000 finishes the fragment instead.
                if (durationMillis > elapsedMillis) refreshProgress(elapsedMillis);
                else finishAsync();
            }
        };
        timer.schedule(task, tickMillis, tickMillis);
    }

    private void refreshProgress(int percent) {
        long time = TimeUtils.currentTimeMillis();
        TaskExecutor.getInstance().execute(() -> updateTime(time, percent));
    }

    private void updateTime(long time, int percent) {
        String hourMin = timeFormat.format(time);
        hourMinText.setText(hourMin);
        closeView.setProgress(durationMillis, percent);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
