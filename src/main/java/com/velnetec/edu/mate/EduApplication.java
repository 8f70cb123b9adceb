package com.velnetec.edu.mate;

import android.app.Application;
import android.os.Looper;

import com.tencent.mmkv.MMKV;
import com.velnetec.edu.mate.store.EduStores;
import com.velnetec.platform.performance.PerformanceDefaults;
import com.velnetec.platform.performance.PerformanceManager;

import java.io.File;

import app.fragment.DeviceInfo;
import app.fragment.FileLogger;
import app.fragment.StoragePaths;
import app.fragment.TaskExecutor;
import app.fragment.ZPushContext;

/**
 * The app's process start: sets up what the code expects done once before any screen, store or
 * request runs.
 */
public class EduApplication extends Application {

    private static final String TAG = "EduApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        MMKV.initialize(this);
        DeviceInfo.init(this);
        FileLogger.setLogDir(new File(StoragePaths.getAppLogPath()));
        FileLogger.setEnabled(true);
        ZPushContext.init(this);
        EduStores.start();
        startPerformanceMonitors();
    }

    private void startPerformanceMonitors() {
        File dir = getExternalFilesDir(null);
        PerformanceManager performance = new PerformanceManager.Builder(this, TaskExecutor.getInstance().getExecutor())
                .setResourceMonitor(Looper.getMainLooper(), new File(dir, "block"), PerformanceDefaults.DEFAULT_REPORT_PERIOD_MS)
                .setAnrConfig(new File(dir, "anr"), PerformanceDefaults.DEFAULT_ANR_TIMEOUT_MS)
                .setCrashDir(new File(dir, "crash"))
                .setPowerLimits(new File(dir, "process_track"), 0, 0, 0, 0)
                .setLaunchIntent(0, null)
                .build();
        performance.startCrashMonitor();
        performance.startAnrMonitor();
        performance.startResourceMonitor();
        performance.startPowerMonitor();
        performance.startBlockMonitor();
    }
}
