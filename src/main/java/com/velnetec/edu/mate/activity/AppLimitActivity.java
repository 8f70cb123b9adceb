package com.velnetec.edu.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velnetec.edu.mate.store.bean.AppAllowsBean;

import app.fragment.AppAudioFragment;
import app.fragment.AppLimitFragment;
import app.fragment.DeviceInfo;

/**
 * Hosts the app-limit notice, or the audit QR in strict mode, when overlays are not allowed.
 */
public class AppLimitActivity extends FragmentActivity {
    private static final String EXTRA_STRICT = "strict";

    public static void start(AppAllowsBean limit, String pkg) {
        Bundle args = new Bundle();
        args.putString("k_p_n", pkg);
        args.putParcelable("limit", limit);
        launch(new Intent().putExtras(args));
    }

    public static void startStrict(String pkg) {
        launch(new Intent().putExtra(EXTRA_STRICT, pkg));
    }

    private static void launch(Intent intent) {
        Context context = DeviceInfo.getContext();
        context.startActivity(intent.setClass(context, AppLimitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String strictPkg = getIntent().getStringExtra(EXTRA_STRICT);
            if (strictPkg != null) {
                new AppAudioFragment().addFragment(getSupportFragmentManager(), strictPkg);
            } else {
                new AppLimitFragment().addFragment(getSupportFragmentManager(), getIntent().getExtras());
            }
        }
    }
}
