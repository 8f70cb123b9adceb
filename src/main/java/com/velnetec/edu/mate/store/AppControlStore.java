/*
 * Turns the server config delivered through CheckUpdateStore into an app access policy and a
 * strict-mode flag, then enforces them on each foreground-app change. Config updates replace the
 * policy and subscribe to or leave TopAppObservable; each observation is posted to the store's
 * handler, where checkTopApp picks one outcome: skip, strict hint, limit view, countdown, or
 * hiding the countdown. When a countdown ends, the event comes back through Flux as
 * ACTION_START_MONITOR, which asks the observable to notify this store at once, so the same check
 * runs again without waiting for the next app switch.
 */
package com.velnetec.edu.mate.store;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Pair;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.activity.CountdownActivity;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;
import com.velnetec.edu.mate.devices_apps.SystemAppUtils;
import com.velnetec.edu.mate.devices_apps.TopAppInfo;
import com.velnetec.edu.mate.devices_apps.TopAppObservable;
import com.velnetec.edu.mate.store.bean.AppAccessPolicy;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;
import com.velnetec.edu.mate.view.AppAudioQrPage;
import com.velnetec.edu.mate.view.AppLimitView;
import com.velnetec.edu.mate.view.Countdown;
import com.velnetec.edu.mate.view.CountdownView;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;
import retrofit.PreloadedApi;

import app.fragment.AppMarkStore;
import app.fragment.BaseStore;
import app.fragment.CheckUpdateStore;
import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.HintTimeStore;
import app.fragment.JsonUtils;
import app.fragment.PermissionHelper;
import app.fragment.PreloadedRequest;
import app.fragment.UnlockUtils;

public class AppControlStore extends FluxStore implements Handler.Callback, Countdown.CountdownEndListener, Observer {
    private static final String TAG = "AppControl_AppControlStore";

    /**
     * What value of the handler message that carries a TopAppInfo to checkTopApp.
     */
    private static final int MSG_CHECK_TOP_APP = 2;

    private static final int ACTION_START_MONITOR = 1;

    private final AppLimitView appLimitDialog = new AppLimitView();

    private final CountdownView countdownView;

    private final AppAudioQrPage hintView;

    /**
     * Starts as an empty policy and is replaced whole on each config update, never mutated, so
     * each check reads one complete rule set.
     */
    private AppAccessPolicy appRules = new AppAccessPolicy(null, null);

    private final AtomicBoolean strictMode = new AtomicBoolean(false);

    /**
     * Filled lazily by isLimitedApp from the stored preloaded-app JSON and emptied on each bound
     * config update, so the next strict check reloads it.
     */
    private final List<String> preloadedApps = new ArrayList<>();

    public AppControlStore(Flux fluxManager) {
        super(fluxManager);
        countdownView = new CountdownView(this);
        hintView = new AppAudioQrPage();
    }

    @Override
    protected void onCreate() {
        // Installs this store as the Handler.Callback, so handleMessage below receives the posted
        // top-app checks.
        setCallback(this);
        super.onCreate();
        // Both registrations route those stores' notifications into update(Store, Object):
        // CheckUpdateStore delivers config and BaseStore resets hint times.
        dispatcher.registerStore(CheckUpdateStore.class, this);
        dispatcher.registerStore(BaseStore.class, this);
    }

    @Override
    public void handleCallback2(ReplyWrapper reply, Object data, int what) {
        super.handleCallback2(reply, data, what);
        // Only ACTION_START_MONITOR, sent by countdownEnd, triggers the immediate notification, so
        // the app whose countdown expired is checked again right away.
        if (data instanceof Integer && (Integer) data == ACTION_START_MONITOR) {
            TopAppObservable.getInstance().notifyObserverNow(this);
        }
    }

    @Override
    public void update(Store store, Object data) {
        if (store instanceof CheckUpdateStore) {
            CheckUpdateResult result = (CheckUpdateResult) data;

            // Any visible countdown was computed from the old rules, so it is dropped before the
            // new ones apply.
            countdownView.hide();

            if (result.data.isBind()) {
                List<CheckUpdateResult.AppAllows> appAllows = result.data.appAllows;

                appRules = new AppAccessPolicy(result.data.appBans, buildAllowMap(appAllows));

                strictMode.set(result.data.isStrictMode());

                // showLimitHint stores the package name as the hint page's audio URL, so this
                // tells the page whether that package is now listed in the new policy.
                hintView.confirmAudio(appRules.isListed(hintView.getAudioUrl()));

                preloadedApps.clear();
            } else {
                // Unbound means no rules and strict mode off, so the branch below always
                // unsubscribes and hides both views.
                appRules = new AppAccessPolicy(null, null);
                strictMode.set(false);
            }

            // Observation is kept only while something can block an app; otherwise both views are
            // hidden so nothing stays on screen.
            if (appRules.hasEntries() || strictMode.get()) {
                TopAppObservable.getInstance().addObserver(this);
            } else {
                TopAppObservable.getInstance().deleteObserver(this);
                appLimitDialog.hide();
                hintView.hide();
            }
        } else if (store instanceof BaseStore) {
            // A BaseStore notification forgets every per-app hint time, so the next near-expiry
            // check may show a countdown at once.
            HintTimeStore.clearHintTimes();
        }
    }

    /**
     * Keys the allow beans by package; if two rules name the same app, the later one replaces the
     * earlier. A null or empty range list gives a bean with no ranges.
     */
    private Map<String, AppAllowsBean> buildAllowMap(List<CheckUpdateResult.AppAllows> list) {
        Map<String, AppAllowsBean> allowsMap = new ArrayMap<>();
        for (CheckUpdateResult.AppAllows rule : list) {
            List<AppAllowsBean.AppControlRange> rangeList = new ArrayList<>();
            List<CheckUpdateResult.Range> rawRanges = rule.allowRange;
            if (rawRanges != null && !rawRanges.isEmpty()) {
                for (CheckUpdateResult.Range r : rawRanges) {
                    rangeList.add(new AppAllowsBean.AppControlRange(r));
                }
            }
            allowsMap.put(rule.app, new AppAllowsBean(rule.maxHour, rangeList));
        }
        return allowsMap;
    }


    @Override
    public void countdownEnd() {
        // Called by the CountdownView built in the constructor; routing through Flux makes the
        // follow-up run in handleCallback2.
        ZLog.c(TAG, "countdownEnd");
        Flux.handleEvent(AppControlStore.class, ACTION_START_MONITOR);
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof TopAppInfo) {
            TopAppInfo info = (TopAppInfo) arg;
            // Every check runs on the store's handler in arrival order instead of on the notifying
            // thread.
            Message msg = handler.obtainMessage(MSG_CHECK_TOP_APP, info);
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_CHECK_TOP_APP) {
            checkTopApp((TopAppInfo) msg.obj);
        }
        // Returning false lets the Handler still run its own handleMessage after this callback.
        return false;
    }

    /**
     * Checks run in a fixed order and the first one that applies ends the call: a valid unlock,
     * then strict mode, then a true isAllowedNow (shows the limit view), then near expiry (shows a
     * countdown); otherwise any countdown is hidden.
     */
    private void checkTopApp(TopAppInfo info) {
        ZLog.e(TAG, info.toString());

        if (UnlockUtils.isWithinValidity(info.pkgName)) {
            return;
        }

        // Strict mode blocks only packages the policy does not list and isLimitedApp counts as
        // limited.
        if (strictMode.get() && !appRules.isListed(info.pkgName) && isLimitedApp(info.pkgName)) {
            showLimitHint(info.pkgName);
            return;
        }

        // One timestamp feeds both policy checks, so they agree on the moment being judged.
        long now = Clock.getNow();

        if (appRules.isAllowedNow(info.pkgName, info.useTime, now)) {
            showAppLimit(info);
            return;
        }

        if (appRules.isNearExpiry(info.pkgName, info.useTime, now)) {
            showCountdown(info, now);
        } else {
            countdownView.hide();
        }
    }

    private void showLimitHint(String pkg) {
        // Without overlay permission, the strict limit activity is started in place of the overlay
        // hint.
        if (PermissionHelper.canDrawOverlays()) {
            hintView.setAudioUrl(pkg);
        } else {
            AppLimitActivity.startStrict(pkg);
        }
    }

    /**
     * This app itself is never limited. Any other package counts if it is preloaded or not a
     * system app. A user-installed app is limited; a system app is limited only if it appears in
     * the preloaded list.
     */
    private boolean isLimitedApp(String pkg) {
        if (!TextUtils.equals(pkg, DeviceInfo.getPackageName2())) {
            if (preloadedApps.isEmpty()) {
                PreloadedApi.PreloadedResult preloaded = JsonUtils.fromJson(AppMarkStore.getPreloadedApp(), PreloadedApi.PreloadedResult.class);
                if (preloaded == null || preloaded.preloadedApp == null) {
                    // With no stored list, a preload request is started and this call goes on with
                    // an empty list, so only the system-app test decides.
                    PreloadedRequest.preload();
                } else {
                    preloadedApps.addAll(preloaded.preloadedApp);
                }
            }
            if (preloadedApps.contains(pkg) || !SystemAppUtils.isSystemApp(pkg)) {
                return true;
            }
        }
        return false;
    }

    private void showAppLimit(TopAppInfo info) {
        AppAllowsBean appRule = appRules.getBean(info.pkgName);

        if (PermissionHelper.canDrawOverlays()) {
            countdownView.hide();
            appLimitDialog.setAppInfo(appRule, info.pkgName);
        } else if (!TextUtils.equals(info.pkgName, DeviceInfo.getPackageName2())) {
            AppLimitActivity.start(appRule, info.pkgName);
        }
    }

    private void showCountdown(TopAppInfo info, long now) {
        AppAllowsBean appRule = appRules.getBean(info.pkgName);
        long lastHint = HintTimeStore.getAppHintTime(info.pkgName);
        ZLog.e(TAG, "lastHintTime" + lastHint);
        // A hint time of 0 means never hinted; otherwise a new hint is suppressed until more than
        // DEFAULT_INTERVAL_MILLIS has passed since the last one.
        if (lastHint != 0 && AppAllowsBean.DEFAULT_INTERVAL_MILLIS >= (now - lastHint)) {
            return;
        }
        // Adds 2000 ms to the policy's remaining time, so 60000 ms remaining gives a 62000 ms
        // countdown.
        long countdownMs = appRule.remainingTime(info.useTime, now) + 2000L;
        Pair<String, Integer> label = appRule.buildCountdownHint(String.valueOf(AppPkgInfoUtils.getAppLabel(info.pkgName)), info.useTime, now);
        if (PermissionHelper.canDrawOverlays()) {
            appLimitDialog.hide();
            // The overlay path passes the fixed value 101, and the activity path passes the hint's
            // second value.
            countdownView.show(info.pkgName, countdownMs, label.first, 101);
        } else {
            CountdownActivity.start(info.pkgName, countdownMs, label.first, label.second);
        }
    }
}
