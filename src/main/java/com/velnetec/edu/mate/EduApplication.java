package com.velnetec.edu.mate;

import android.app.Application;

/**
 * The app's process start: sets up what the code expects done once before any screen, store or
 * request runs.
 */
public class EduApplication extends Application {

    private static final String TAG = "EduApplication";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
