/*
 * Listens for broadcasts and, on the boot-completed action only, passes the current Clock time and
 * the time since boot to ZLog.c; it keeps no state.
 */
package com.velnetec.edu.mate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import java.util.concurrent.TimeUnit;

import app.fragment.Clock;

/**
 * 监听系统开机广播
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "BootBroadcastReceiver";

    private static final String BOOT_COMPLETED_ACTION = "android.intent.action.BOOT_COMPLETED";

    @Override
    public void onReceive(Context context, Intent intent) {

        ZLog.c(TAG, intent.getAction() + "  nowTime:" + Clock.now());
        // TextUtils.equals also accepts a null action without throwing.
        if(TextUtils.equals(intent.getAction(), BOOT_COMPLETED_ACTION)) {
            ZLog.c(TAG, "nowTime:" + Clock.now());
            // elapsedRealtimeNanos includes deep sleep, so this counts whole seconds since boot.
            ZLog.c(TAG, "boot time " + TimeUnit.NANOSECONDS.toSeconds(SystemClock.elapsedRealtimeNanos()));
            // Dividing nanoseconds by 1,000,000 gives milliseconds: 5,000,000,000 becomes 5000.
            ZLog.c(TAG,"boot time 1000000:  " + SystemClock.elapsedRealtimeNanos() / (1000 * 1000));
        }
    }

}
