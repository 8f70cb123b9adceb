/*
 * Shows the lock page for a device under time limits: the kid's name, the allowed ranges and
 * duration from a DeviceControlBean, a live date and clock, and buttons to unlock by QR code or
 * call the parent. The bean arrives as the first argument to addFragment, and bindControls reads
 * it once when the view is built; if it is null, the limit details keep their layout text. A
 * java.util.Timer refreshes the clock once a minute from its own thread, posting the view updates
 * to the main thread, and onDestroy cancels it.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * 设备限制提示页
 */
public class DeviceLimitFragment extends BaseFragment {

    private LinearLayout rangesLayout;
    /**
     * Limits passed to addFragment. This stays null when no argument was given.
     */
    private DeviceControlBean control;

    private SimpleDateFormat dateFormat = new SimpleDateFormat(DeviceInfo.getContext().getString(R.string
            .devices_limit_M_d), Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Timer period of one minute, i.e. 60000 ms.
     */
    private final long refreshInterval = TimeUnit.MINUTES.toMillis(1);
    /**
     * Non-null while the clock refresh is running; stopRefresh clears it.
     */
    private Timer refreshTimer;

    private TextView dateText;
    private TextView timeText;
    private TextView weekText;

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        super.addFragment(fragmentManager, args);
        if (0 < args.length) {
            // The first argument must be a DeviceControlBean, or the cast throws.
            control = (DeviceControlBean) args[0];
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.devcies_limit, container, false);
        view.setClickable(true);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        String kidName = UserConfigStore.getKidName();
        ((TextView) view.findViewById(R.id.devices_limit_kid_name)).setText(kidName);

        LinearLayout guide = view.findViewById(R.id.devices_unlock_guide);
        // The guide is made visible only while UserConfigStore says it has not been shown yet.
        // dismissGuide records the tap, so later visits skip this branch.
        if (!UserConfigStore.isDUnlockGuideShown()) {
            guide.setVisibility(View.VISIBLE);
            guide.setOnClickListener(v -> dismissGuide(guide, v));
        }

        bindControls(view);
        bindCallButton(view);
        bindDateViews(view);
    }

    private static void dismissGuide(LinearLayout guide, View v) {
        UserConfigStore.markDUnlockGuideShown();
        guide.setVisibility(View.GONE);
    }

    private void bindDateViews(View view) {
        dateText = view.findViewById(R.id.month_day);
        timeText = view.findViewById(R.id.hour_min);
        weekText = view.findViewById(R.id.devices_limit_week);
        startRefresh();
    }

    private void startRefresh() {
        // One immediate refresh fills the date, time and weekday before the first timer run.
        refreshTime();
        refreshTimer = new Timer();
        TimerTask refreshTask = new TimerTask() {
            @Override
            public void run() {
                refreshTime();
            }
        };
        // The first timer run falls on the next whole minute.
        refreshTimer.scheduleAtFixedRate(refreshTask, refreshInterval - (Clock.now() - Clock.startTime()), refreshInterval);
    }

    private void refreshTime() {
        long now = Clock.now();
        String week = WeekdayFormatter.formatWeekdays(now);
        // Scheduled ticks run on the timer's thread, so the weekday is formatted here and the view
        // writes are posted to the main thread. The same now value goes with them, so all three
        // texts reflect one instant.
        TaskExecutor.getInstance().runOnMain(() -> updateTimeViews(now, week));
    }

    private void updateTimeViews(long now, String week) {
        dateText.setText(dateFormat.format(now));
        timeText.setText(timeFormat.format(now));
        weekText.setText(week);
    }

    private void bindControls(View view) {
        view.findViewById(R.id.unlock).setOnClickListener(this::onUnlockClick);
        rangesLayout = view.findViewById(R.id.ranges);
        // With no control the unlock button still works, but the ranges, range summary and
        // duration keep whatever the layout shows.
        if (null != control) {
            if (control.hasRanges()) {
                rangesLayout.setVisibility(View.VISIBLE);
                showRanges(control);
            } else {
                rangesLayout.setVisibility(View.GONE);
            }
            TextView rangeText = view.findViewById(R.id.range);
            rangeText.setText(control.describeRangeSummary());

            TextView timeText = view.findViewById(R.id.max_time);
            timeText.setText(control.describeDuration());
        }
    }

    private void onUnlockClick(View v) {
        // The unlock page is added on top of this one with the string argument "devices".
        new UnlockQrFragment().addFragment(getFragmentManager(), "devices");
    }

    private void bindCallButton(View view) {
        view.findViewById(R.id.call_phone).setOnClickListener(this::onCallPhoneClick);
    }

    /**
     * Dials the stored parent number, reports ACTION_START_MONITOR to DeviceControlStore, and then closes.
     */
    private void onCallPhoneClick(View v) {
        String parentTel = UserConfigStore.getParentTel();
        CallUtils.callDirectly(parentTel);
        Flux.handleEvent(DeviceControlStore.class, DeviceControlStore.ACTION_START_MONITOR);
        finishAsync();
    }

    @SuppressLint("SetTextI18n")
    private void showRanges(DeviceControlBean control) {
        List<DeviceControlBean.DeviceControlRange> ranges = control.ranges;
        // A null or empty list returns before removeAllViews, so the layout keeps any children it
        // already had.
        if (null == ranges || ranges.isEmpty()) {
            return;
        }
        Context context = DeviceInfo.getContext();
        rangesLayout.removeAllViews();
        // The current time is sampled once, so every range is judged against the same instant.
        // Ranges for which isInside(now) is true get color1, and the rest get color3.
        long now = Clock.now();
        for (DeviceControlBean.DeviceControlRange range : ranges) {
            TextView rangeView = new TextView(context);
            LinearLayout.LayoutParams param
                    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Two trailing spaces separate neighbouring ranges, which sit next to each other in
            // wrap-content text views.
            rangeView.setText(range.startTimeText() + "-" + range.endTimeText() + "  ");
            rangeView.setGravity(Gravity.CENTER);
            rangeView.setTextSize(12);
            if (range.isInside(now)) {
                rangeView.setTextColor(context.getResources().getColor(R.color.color1));
            } else {
                rangeView.setTextColor(context.getResources().getColor(R.color.color3));
            }
            rangeView.setLayoutParams(param);
            rangesLayout.addView(rangeView);
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops the minute ticks from posting updates for a page that is
        // being destroyed.
        stopRefresh();
        super.onDestroy();
    }

    private void stopRefresh() {
        if (null != refreshTimer) {
            // Nulling the field makes a second stopRefresh call do nothing.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }


}
