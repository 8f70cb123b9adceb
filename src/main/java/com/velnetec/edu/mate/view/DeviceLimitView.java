/*
 * Builds the device-wide lock overlay from a DeviceControlBean, showing the child's name, the
 * allowed time ranges, the duration summary, a live clock and the parent's phone number. bindViews
 * runs once per attach and starts a per-minute Timer that refreshes the date, time and weekday.
 * onHidden cancels that timer, so each show after a hide starts a fresh one. bindData highlights
 * whichever limit currently applies. The unlock button opens an UnlockView for the key "devices",
 * and the call button dials the parent while a progress bar shows for up to 15 seconds.
 */
package com.velnetec.edu.mate.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import app.fragment.CallUtils;
import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.DialogUtil;
import app.fragment.TaskExecutor;
import app.fragment.UserConfigStore;
import app.fragment.WeekdayFormatter;

// 设备解锁、锁定、休眠
public class DeviceLimitView extends SuspensionView<DeviceControlBean> {
    private Timer refreshTimer;
    /**
     * One minute, the repeat period of the clock refresh timer.
     */
    private final long periodMillis = TimeUnit.MINUTES.toMillis(1);

    private TextView kidNameView;
    private TextView rangeView;
    private TextView maxTimeView;
    private TextView parentTelView;

    private LinearLayout rangesLayout;
    private TextView monthDayView;
    private TextView hourMinView;
    private TextView weekView;

    private final UnlockView unlockView = new UnlockView(this::dismissOnUnlock);
    /**
     * The month-day pattern is read from a string resource when the object is constructed, so
     * DeviceInfo's context must already be available at that point.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DeviceInfo.getContext().getString(R.string.devices_limit_M_d), Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private void dismissOnUnlock() {
        hide();
    }

    /**
     * Posts the hide through postToMain instead of touching the bar directly, so the delayed task
     * does its view work on the main executor.
     */
    private void postHideProgress() {
        TaskExecutor.getInstance().postToMain(this::runHideProgressTask);
    }

    private void runHideProgressTask() {
        hideProgress();
    }

    @Override
    protected void bindData(DeviceControlBean bean) {
        String kidName = UserConfigStore.getKidName();
        kidNameView.setText(kidName);

        // update limit state
        updateLimitState(bean);
        parentTelView.setText(UserConfigStore.getParentTel());

    }

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.devcies_limit, null);

    }

    @Override
    protected void bindViews(View view) {
        kidNameView = view.findViewById(R.id.devices_limit_kid_name);
        rangesLayout = view.findViewById(R.id.ranges);
        rangeView = view.findViewById(R.id.range);
        maxTimeView = view.findViewById(R.id.max_time);
        parentTelView = view.findViewById(R.id.parent_tel);
        monthDayView = view.findViewById(R.id.month_day);
        hourMinView = view.findViewById(R.id.hour_min);
        weekView = view.findViewById(R.id.devices_limit_week);
        // The unlock overlay is always opened with the key "devices", the same device-wide key
        // that CountdownView checks for.
        view.findViewById(R.id.unlock).setOnClickListener(v -> unlockView.show("devices"));

        LinearLayout guideTip = view.findViewById(R.id.devices_unlock_guide);
        // The guide shows only until the child taps it once. markDUnlockGuideShown persists that
        // tap, so later attaches skip the guide.
        if (!UserConfigStore.isDUnlockGuideShown()) {
            guideTip.setVisibility(View.VISIBLE);
            // 处理引导点击事件
            guideTip.setOnClickListener(v -> DeviceLimitView.hideGuide(guideTip, v)
            );
        }

        bindCallPhoneViews(view);
        // Fills the clock views immediately and starts the minute timer. This happens on every
        // attach because bindViews is called for each new view.
        detachView();
    }

    private static void hideGuide(LinearLayout guideTip, View v) {
        UserConfigStore.markDUnlockGuideShown();
        guideTip.setVisibility(View.GONE);

    }


    @Override
    public synchronized void show(DeviceControlBean bean) {
        super.show(bean);
        // isShowing is already true here whenever super.show passed the permission check, because
        // the flag is set before the attach is posted; open dialogs are then dismissed 300 ms
        // later.
        if (isShowing()) {
            TaskExecutor.getInstance().postToMainDelayed(() -> {
                DialogUtil.dismissAll();
            }, 300);
        }
    }

    private void updateLimitState(DeviceControlBean limitStrategyBean) {
        // The range list is shown only when the bean has ranges; the two text summaries below are
        // set either way.
        if (limitStrategyBean.hasRanges()) {
            rangesLayout.setVisibility(View.VISIBLE);
            renderRanges(limitStrategyBean);
        } else {
            rangesLayout.setVisibility(View.GONE);
        }
        long time = Clock.now();
        // color1 marks the limit that is blocking right now and color3 marks the other one. A
        // block by a time range highlights the range line; otherwise the duration line is
        // highlighted.
        if (limitStrategyBean.isBlockedByRanges(time)) {
            rangeView.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
            maxTimeView.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color3));
        } else {
            maxTimeView.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
            rangeView.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color3));
        }
        rangeView.setText(limitStrategyBean.describeRangeSummary());
        maxTimeView.setText(limitStrategyBean.describeDuration());
    }

    @SuppressLint("SetTextI18n")
    private void renderRanges(DeviceControlBean limitStrategyBean) {
        Context context = DeviceInfo.getContext();
        // Clearing first stops a rebind from appending a second copy of every range.
        rangesLayout.removeAllViews();
        long time = Clock.now();
        for (DeviceControlBean.DeviceControlRange range : limitStrategyBean.ranges) {
            TextView tv = new TextView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The two trailing spaces separate adjacent ranges, since the views get no margins.
            tv.setText(range.startTimeText() + "-" + range.endTimeText() + "  ");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(12f);
            // Any range that contains the current time is drawn in color1 and the rest in color3.
            // The time is read once so that every range is judged against the same instant.
            if (range.isInside(time)) {
                tv.setTextColor(context.getResources().getColor(R.color.color1));
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.color3));
            }
            tv.setLayoutParams(lp);
            rangesLayout.addView(tv);
        }
    }

    @Override
    public synchronized void hide() {
        super.hide();
    }

    @Override
    protected void onDetach() {
        hideProgress();
        // Asks the executor to remove the same Runnable instance that the call button scheduled
        // for its 15-second hide.
        TaskExecutor.getInstance().remove(hideProgressTask);
    }

    @Override
    protected void onHidden() {
        // Stopping the timer on hide ends the minute ticks even before the posted window removal
        // runs.
        stopRefresh();
        unlockView.hide();
    }

    private void detachView() {
        refreshTime();
        refreshTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                refreshTime();
            }
        };
        // The first refresh falls on the next whole minute.
        long delay = periodMillis - (Clock.now() - Clock.offset());
        // Example: if Clock.now() minus Clock.offset() is 20,000 ms, the first tick comes 40,000
        // ms later and then every 60,000 ms. scheduleAtFixedRate keeps later ticks on that grid
        // rather than letting them drift after each run.
        refreshTimer.scheduleAtFixedRate(timerTask, delay, periodMillis);
    }

    private void refreshTime() {
        // Periodic ticks call this on the Timer thread, and the first call runs on the caller's
        // thread. The text is computed here and the view updates are posted through TaskExecutor.
        long curTime = Clock.now();
        String weekString = WeekdayFormatter.formatWeekdays(curTime);
        TaskExecutor.getInstance().post(() -> updateTimeViews(curTime, weekString));
    }

    private void updateTimeViews(long curTime, String formatWeek) {
        monthDayView.setText(dateFormat.format(curTime));
        hourMinView.setText(timeFormat.format(curTime));
        weekView.setText(formatWeek);
    }

    private void stopRefresh() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    // 拨打电话加载框
    private EduProgressBar progressBar;
    private LinearLayout callPhoneLayout;
    /**
     * Keeping one instance in a field lets onDetach refer to the exact Runnable that was
     * scheduled.
     */
    private final Runnable hideProgressTask = this::postHideProgress;

    private void bindCallPhoneViews(View view) {
        progressBar = view.findViewById(R.id.progress_bar);
        callPhoneLayout = view.findViewById(R.id.call_phone_view);
        // 拨打电话
        view.findViewById(R.id.call_phone).setOnClickListener(v -> {
            // The order is: show the progress, place the call, tell DeviceControlStore to start
            // monitoring, then schedule the hide 15 seconds later as an upper bound on the
            // spinner.
            showProgress();
            CallUtils.callDirectly(UserConfigStore.getParentTel());
            Flux.handleEvent(DeviceControlStore.class, DeviceControlStore.ACTION_START_MONITOR);
            TaskExecutor.getInstance().postToMainDelayed(hideProgressTask, 15 * 1000);
        });
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showProgress() {
        // showProgress also reveals the call layout, but hideProgress hides only the bar, so the
        // layout stays visible after the first call.
        if (callPhoneLayout != null) {
            callPhoneLayout.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
