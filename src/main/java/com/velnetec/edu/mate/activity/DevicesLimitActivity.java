package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velnetec.edu.mate.store.bean.DeviceControlBean;

import app.fragment.DeviceInfo;
import app.fragment.DeviceLimitFragment;

/**
 * Hosts the device lock when overlays are not allowed.
 */
public class DevicesLimitActivity extends FragmentActivity {
    private static final String EXTRA_LIMIT = "limit";

    public static void start(DeviceControlBean limit) {
        Context context = DeviceInfo.getContext();
        context.startActivity(new Intent(context, DevicesLimitActivity.class)
                .putExtra(EXTRA_LIMIT, limit)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new DeviceLimitFragment().addFragment(getSupportFragmentManager(),
                    (DeviceControlBean) getIntent().getParcelableExtra(EXTRA_LIMIT));
        }
    }
}
