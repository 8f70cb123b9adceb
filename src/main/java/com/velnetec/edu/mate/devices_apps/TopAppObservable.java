package com.velnetec.edu.mate.devices_apps;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;

import com.velnetec.platform.log.ZLog;

import java.util.Observable;
import java.util.Observer;

import app.fragment.TopComponentManager;

/**
 * Watches the foreground component while anyone observes, and tells the observers each time it
 * changes.
 */
public class TopAppObservable extends Observable {
    private static final String TAG = "TopAppObservable";
    static final long POLL_INTERVAL_MS = 1000;

    private static final TopAppObservable INSTANCE = new TopAppObservable();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ComponentName lastComponent;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            ComponentName component = TopComponentManager.getForegroundComponent();
            if (component != null && !component.equals(lastComponent)) {
                lastComponent = component;
                setChanged();
                notifyObservers(toInfo(component));
            }
            handler.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    public static TopAppObservable getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addObserver(Observer o) {
        super.addObserver(o);
        if (countObservers() == 1) {
            ZLog.c(TAG, "start");
            handler.removeCallbacks(poll);
            handler.post(poll);
        }
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        super.deleteObserver(o);
        if (countObservers() == 0) {
            ZLog.c(TAG, "stop");
            handler.removeCallbacks(poll);
            lastComponent = null;
        }
    }

    /**
     * Tells one observer the current foreground component at once, changed or not.
     */
    public void notifyObserverNow(Observer o) {
        ComponentName component = TopComponentManager.getForegroundComponent();
        if (component != null) {
            o.update(this, toInfo(component));
        }
    }

    private static TopAppInfo toInfo(ComponentName component) {
        String pkg = component.getPackageName();
        return new TopAppInfo(pkg, component.getClassName(),
                AppUsageStats.todayUseTime(pkg, System.currentTimeMillis()));
    }
}
