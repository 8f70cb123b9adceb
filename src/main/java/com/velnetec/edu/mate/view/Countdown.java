/*
 * Shows a minutes:seconds countdown in four digit TextViews. start formats the duration with a UTC
 * "mm:ss" SimpleDateFormat and, when asked, runs a java.util.Timer that subtracts one second from
 * remainingMillis on each tick. Digit updates are posted through TaskExecutor because the ticks
 * run on the timer thread. When the remainder reaches zero the timer is cancelled and the listener
 * is called, and stop must also be called when the view is torn down.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import app.fragment.TaskExecutor;
import app.fragment.TimeUtils;

/**
 * 倒计时
 */
public class Countdown extends LinearLayout {
    public interface CountdownEndListener {
        //倒计时结束回调
        void countdownEnd();
    }

    /**
     * Remaining time shared between start and the timer task.
     */
    private AtomicLong remainingMillis = new AtomicLong();
    /**
     * Durations of an hour or more show only the minutes within the hour: 3,660,000 ms formats as
     * 01:00.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    private Timer timer;

    private TextView minuteTens;
    private TextView minuteOnes;
    private TextView secondTens;
    private TextView secondOnes;

    public Countdown(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public Countdown(Context context) {
        this(context, null);
    }

    public Countdown(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews(Context context) {
        // The digits show a duration, so no time zone offset may enter them.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        inflate(context, R.layout.countdown, this);
        minuteTens = (TextView) findViewById(R.id.one);
        minuteOnes = (TextView) findViewById(R.id.tow);
        secondTens = (TextView) findViewById(R.id.three);
        secondOnes = (TextView) findViewById(R.id.four);
    }

    /**
     * 启动倒计时
     *
     * @param millis         倒计时时间
     * @param synchronizeNtp 为false时只显示时间，不启动计时
     * @param aListener      倒计时结束时的回调
     */
    public void start(long millis, boolean synchronizeNtp, CountdownEndListener aListener) {
        // A zero or negative duration is ignored, so nothing is shown and no timer starts.
        if (millis <= 0) {
            return;
        }
        remainingMillis.set(millis);
        // 倒计时显示时间
        showTime(timeFormat.format(remainingMillis));
        // 不启动计时
        if (!synchronizeNtp) {
            return;
        }
        AtomicLong endTime = new AtomicLong(TimeUtils.getCurrentTime() + millis);
        // start does not cancel an earlier timer, and this field is simply overwritten, so call
        // stop before starting again.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The subtraction happens before the check, and the first run comes at once. So
                // start(5000) shows 00:05 and then 00:04 almost immediately, and the remainder
                // reaches 0 on the fifth tick.
                remainingMillis.set(remainingMillis.get() - 1000);
                if (remainingMillis.get() <= 0) {
                    // 计时结束
                    TaskExecutor.getInstance().post(this::showFinalDigit);
                    stop();
                    // 完成动作
                    aListener.countdownEnd();
                    return;
                }
                endTime.set(endTime.get() - 1000);
                long remaining = remainingMillis.get();
                String formatTime = timeFormat.format(remaining);
                showTime(formatTime);
            }

            private void showFinalDigit() {
                secondOnes.setText("0");
            }
        };
        // Runs the task now and then every 1000 ms.
        timer.schedule(timerTask, new Date(), 1000);
    }

    private void showTime(String aTime) {
        TaskExecutor.getInstance().post(() -> setDigits(aTime));
    }

    /**
     * Reads positions 0, 1, 3 and 4 of the "mm:ss" string, skipping the colon. 90500 ms gives
     * "01:30", so the four views show 0, 1, 3 and 0.
     */
    private void setDigits(String aTime) {
        minuteTens.setText(String.valueOf(aTime.charAt(0)));
        minuteOnes.setText(String.valueOf(aTime.charAt(1)));
        secondTens.setText(String.valueOf(aTime.charAt(3)));
        secondOnes.setText(String.valueOf(aTime.charAt(4)));
    }

    /**
     * 停止倒计时
     * <p>
     * 界面销毁或者计时结束后 注意停止
     */
    public void stop() {
        // The null check lets stop be called repeatedly or before any start. It is also called
        // from the timer thread when the count ends.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
