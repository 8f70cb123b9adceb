package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.fragment.CountdownFragment;
import app.fragment.DeviceInfo;

/**
 * Hosts the countdown lock when overlays are not allowed.
 */
public class CountdownActivity extends FragmentActivity {

    public static void start(String type, long millis, String hint, int code) {
        Context context = DeviceInfo.getContext();
        context.startActivity(new Intent(context, CountdownActivity.class)
                .putExtra("k_w_unlock", type)
                .putExtra("k_c_t", code)
                .putExtra("k_h_c", hint)
                .putExtra("k_a_l_t", millis)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new CountdownFragment().addFragment(getSupportFragmentManager(), getIntent().getExtras());
        }
    }
}
