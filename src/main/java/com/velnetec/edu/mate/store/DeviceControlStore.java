/*
 * Enforces a device-wide screen-time limit. DeviceUseTimer counts screen-on time and is driven by
 * screen on/off broadcasts, and a self-rescheduling 15-second tick on the handler compares that
 * time with the current DeviceControlBean, showing a countdown near the limit and a lock view once
 * it is used up. Config from CheckUpdateStore becomes the bean through MSG_APPLY_LIMIT. A
 * call-state monitor stops all monitoring during an active call and re-evaluates on idle. Every
 * state change is made on the handler.
 */
package com.velnetec.edu.mate.store;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.activity.CountdownActivity;
import com.velnetec.edu.mate.activity.DevicesLimitActivity;
import com.velnetec.edu.mate.devices_apps.TopAppInfo;
import com.velnetec.edu.mate.devices_apps.TopAppObservable;
import com.velnetec.edu.mate.devices_apps.UsageStatsHelper;
import com.velnetec.edu.mate.receiver.ReceiverManager;
import com.velnetec.edu.mate.receiver.ReceiverSubType;
import com.velnetec.edu.mate.receiver.ReceiverType;
import com.velnetec.edu.mate.store.bean.DeviceControlBean;
import com.velnetec.edu.mate.view.Countdown;
import com.velnetec.edu.mate.view.CountdownView;
import com.velnetec.edu.mate.view.DeviceLimitView;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;

import app.fragment.CallStateMonitor;
import app.fragment.CheckUpdateStore;
import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.DeviceUseTimer;
import app.fragment.HintTimeStore;
import app.fragment.CallUtils;
import app.fragment.PermissionHelper;
import app.fragment.UnlockUtils;

public class DeviceControlStore extends FluxStore implements Handler.Callback, Countdown.CountdownEndListener, Observer {
    private static final String TAG = "DeviceControlStore";
    private static final int MSG_USAGE_TICK = 2;
    private static final int MSG_APPLY_LIMIT = 1;
    private static final int MSG_STOP_MONITOR = 3;
    private static final int MSG_UNLOCK = 4;
    private static final int MSG_LOCK = 5;
    /**
     * Period of the re-evaluation loop that getDataDirectory keeps rescheduling.
     */
    private static final long TICK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(15);
    public static final int ACTION_COUNTDOWN_END = 100;
    /**
     * Passed as the countdown's action id; when it comes back, this store starts watching the
     * foreground for the dialer.
     */
    public static final int ACTION_START_MONITOR = 101;
    private final DeviceUseTimer usageTimer;
    private final DeviceLimitView lockView;
    private final CountdownView countdownView;
    /**
     * True while the dialer is in front, as seen by the observer; while set, each evaluation only
     * hides the views.
     */
    private final AtomicBoolean locked;
    /**
     * Non-null means the screen listener is registered; getArgs uses this as its guard against
     * registering twice.
     */
    private ReceiverManager.ReceiverListener screenReceiver;
    /**
     * Null until the first MSG_APPLY_LIMIT; replaced only on the handler.
     */
    private DeviceControlBean limitBean;
    private CallStateMonitor lockMonitor;

    public DeviceControlStore(Flux dispatcher) {
        super(dispatcher);
        usageTimer = new DeviceUseTimer();
        lockView = new DeviceLimitView();
        countdownView = new CountdownView(this);
        locked = new AtomicBoolean(false);
    }

    @Override
    protected void onCreate() {
        setCallback(this);
        super.onCreate();
        dispatcher.registerStore(CheckUpdateStore.class, this);
        getArgs();
    }

    @Override
    protected void onDestroy() {
        // Nulling the field lets a later getArgs register again.
        if (screenReceiver != null) {
            ReceiverManager.unregisterListener(ReceiverType.ECoreReceiver_Screen, screenReceiver);
            screenReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void handleCallback2(ReplyWrapper reply, Object data, int what) {
        super.handleCallback2(reply, data, what);
        if (data instanceof Integer) {
            switch ((Integer) data) {
                case ACTION_COUNTDOWN_END: {
                    // Re-applies the current bean, so usage is re-evaluated as soon as a countdown
                    // ends.
                    Message msg = handler.obtainMessage(MSG_APPLY_LIMIT, limitBean);
                    handler.sendMessage(msg);
                    break;
                }
                case ACTION_START_MONITOR:
                    TopAppObservable.getInstance().addObserver(this);
                    break;
            }
        }
    }

    private void getArgs() {
        if (screenReceiver != null) {
            return;
        }
        ZLog.c(TAG, "registerReceiver");

        // If the screen is already on when registering, no screen-on broadcast will start the
        // timer, so it starts here.
        if (((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()) usageTimer.start();

        screenReceiver = (innerContext, intent, outerType, innerType) -> {
            switch (innerType) {
                case ECoreReceiverSub_Screen_On:
                    // The tick posted on screen-on carries a non-null object, which lets the first
                    // evaluation start CountdownActivity.
                    handler.sendMessage(handler.obtainMessage(MSG_USAGE_TICK, true));
                    ZLog.c(TAG, "ECoreReceiverSub_Screen_On");
                    usageTimer.start();
                    break;
                case ECoreReceiverSub_Screen_Off:
                    // Screen off cancels pending ticks and stops counting; the loop resumes at the
                    // next screen-on.
                    handler.removeMessages(MSG_USAGE_TICK);
                    usageTimer.stop();
                    break;
            }
        };
        ReceiverManager.registerListener(ReceiverType.ECoreReceiver_Screen, screenReceiver);
    }

    @Override
    public void update(Store store, Object data) {
        if (store instanceof CheckUpdateStore) {
            CheckUpdateResult result = (CheckUpdateResult) data;
            List<DeviceControlBean.DeviceControlRange> devBan = new ArrayList<>();
            long maxHours = 0;
            // An unbound config yields a bean with 0 hours and no ranges.
            if (result.data.isBind()) {
                maxHours = result.data.maxHour;
                List<CheckUpdateResult.Range> ranges = result.data.DevBanRange;
                if (ranges != null && !ranges.isEmpty()) {
                    for (CheckUpdateResult.Range range : ranges) {
                        devBan.add(new DeviceControlBean.DeviceControlRange(range));
                    }
                }
            }
            // Posted instead of applied here, so limitBean is only ever changed on the handler.
            Message message = handler.obtainMessage(MSG_APPLY_LIMIT, new DeviceControlBean(maxHours, devBan));
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APPLY_LIMIT:
                limitBean = (DeviceControlBean) msg.obj;
                // With a limit, the call monitor starts and usage is evaluated at once, which also
                // starts the tick loop; without one, ticks stop, the monitor is released and both
                // views hide.
                if (limitBean.hasLimit()) {
                    startLockMonitor();
                    getDataDirectory(false);
                } else {
                    handler.removeMessages(MSG_USAGE_TICK);
                    stopLockMonitor();
                    hideLimitViews();
                }
                break;
            case MSG_USAGE_TICK:
                // Self-scheduled ticks are empty messages with a null object, so only the
                // screen-on tick passes true.
                if (limitBean != null && limitBean.hasLimit()) getDataDirectory(msg.obj != null);
                break;
            case MSG_STOP_MONITOR:
                // Drops every pending message, including the tick, so evaluation stays stopped
                // until MSG_UNLOCK or a new config arrives.
                handler.removeCallbacksAndMessages(null);
                TopAppObservable.getInstance().deleteObserver(this);
                locked.set(false);
                hideLimitViews();
                break;
            case MSG_UNLOCK:
                locked.set(false);
                TopAppObservable.getInstance().deleteObserver(this);
                // Evaluating again restarts the tick loop that MSG_STOP_MONITOR cleared.
                getDataDirectory(false);
                break;
            case MSG_LOCK:
                hideLimitViews();
                locked.set(true);
                break;
        }
        return false;
    }

    private void getDataDirectory(boolean allowActivity) {
        // Rescheduled first, so the loop continues even when this call returns early.
        handler.removeMessages(MSG_USAGE_TICK);
        handler.sendEmptyMessageDelayed(MSG_USAGE_TICK, TICK_INTERVAL_MS);
        // A locked state or a valid "devices" unlock hides the views without checking usage.
        if (locked.get() || UnlockUtils.isWithinValidity("devices")) {
            hideLimitViews();
            return;
        }
        // The bean counts use in milliseconds.
        long usedMillis = TimeUnit.SECONDS.toMillis(usageTimer.getUseTimeSeconds());
        ZLog.e(TAG, "useTime " + usedMillis);
        long now = Clock.getNow();
        // The exhausted check comes first, so a used-up limit always shows the lock view rather
        // than a countdown.
        if (limitBean.isExhausted(usedMillis, now)) {
            showDevicesLimit(limitBean);
        } else if (limitBean.isNearExpiry(usedMillis, now)) {
            showCountdown(allowActivity, usedMillis, now);
        } else {
            hideLimitViews();
        }
    }

    private void showCountdown(boolean allowActivity, long usedMillis, long now) {
        long lastHint = HintTimeStore.getDeviceHintTime();
        // A hint time of 0 means never hinted; otherwise no new countdown appears until more than
        // DEFAULT_INTERVAL_MILLIS has passed.
        if (lastHint != 0 && DeviceControlBean.DEFAULT_INTERVAL_MILLIS >= (now - lastHint)) {
            return;
        }
        // Adds 5000 ms to the remaining time, so 30000 ms remaining gives a 35000 ms countdown.
        long remainingMs = limitBean.remainingTime(usedMillis, now) + 5000L;
        String countdownText = limitBean.buildCountdownHint(usedMillis, now);
        UsageEvents.Event topEvent = UsageStatsHelper.findLatestForegroundEvent();
        if (PermissionHelper.canDrawOverlays()) {
            lockView.hide();
            countdownView.show("devices", remainingMs, countdownText, ACTION_START_MONITOR);
        } else if (allowActivity || topEvent != null && !TextUtils.equals(CountdownActivity.class.getName(), topEvent.getClassName())) {
            CountdownActivity.start("devices", remainingMs, countdownText, ACTION_START_MONITOR);
        }
    }

    private void hideLimitViews() {
        countdownView.hide();
        lockView.hide();
    }

    private void showDevicesLimit(DeviceControlBean limitBean) {
        // Nothing is shown while a call is not idle.
        if (!CallUtils.isCallIdle()) {
            return;
        }
        if (PermissionHelper.canDrawOverlays()) {
            countdownView.hide();
            lockView.show(limitBean);
        } else {
            UsageEvents.Event latestEvent = UsageStatsHelper.findLatestForegroundEvent();
            // Without overlay permission, the limit activity starts unless this app is already the
            // latest foreground package.
            if (latestEvent == null || !TextUtils.equals(latestEvent.getPackageName(), DeviceInfo.getPackageName2())) {
                DevicesLimitActivity.start(limitBean);
            }
        }
    }

    private void startLockMonitor() {
        // Created only once; onActive stops all monitoring and onIdle unlocks and re-evaluates,
        // both through handler messages.
        if (lockMonitor == null) {
            lockMonitor = new CallStateMonitor(new CallStateMonitor.CallStateCallback() {
                @Override
                public void onActive() {
                    handler.sendEmptyMessage(MSG_STOP_MONITOR);
                }

                @Override
                public void onIdle() {
                    handler.sendEmptyMessage(MSG_UNLOCK);
                }
            });
            lockMonitor.startListening();
        }
    }

    private void stopLockMonitor() {
        if (lockMonitor != null) {
            lockMonitor.stopListening();
            lockMonitor = null;
        }
    }

    @Override
    public void countdownEnd() {
        // Called by the CountdownView built in the constructor; the event returns through
        // handleCallback2 as ACTION_COUNTDOWN_END.
        Flux.handleEvent(DeviceControlStore.class, ACTION_COUNTDOWN_END);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TopAppInfo) {
            TopAppInfo info = (TopAppInfo) arg;
            // Toggles only on change: the dialer coming to the front sends MSG_LOCK, and any other
            // package while locked sends MSG_UNLOCK, which also stops this observation.
            if (locked.get()) {
                if (!TextUtils.equals(info.pkgName, CallUtils.getDialerPackage())) {
                    handler.sendEmptyMessage(MSG_UNLOCK);
                }
            } else {
                if (TextUtils.equals(info.pkgName, CallUtils.getDialerPackage())) {
                    handler.sendEmptyMessage(MSG_LOCK);
                }
            }
        }
    }
}
