package com.velnetec.edu.mate;

import android.app.Application;

import com.tencent.mmkv.MMKV;

import java.io.File;

import app.fragment.DeviceInfo;
import app.fragment.FileLogger;
import app.fragment.StoragePaths;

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
    }
}
