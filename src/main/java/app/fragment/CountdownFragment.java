/*
 * Runs a full-screen countdown for an unlock of either the whole device or a single app, chosen by
 * the unlock type passed in. addFragment reads the unlock type, the mode, the range hint and the
 * duration from a Bundle. onCreateView binds the hint texts, the child's name and the two buttons,
 * then starts the Countdown view. When the countdown ends, a device unlock first notifies
 * DeviceControlStore and then the screen closes. The confirm button closes the screen early and
 * records the unlock with the current time, and the unlock button opens UnlockQrFragment.
 */
package app.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;
import com.velnetec.edu.mate.receiver.ReceiverManager;
import com.velnetec.edu.mate.receiver.ReceiverSubType;
import com.velnetec.edu.mate.receiver.ReceiverType;
import com.velnetec.edu.mate.store.DeviceControlStore;
import com.velnetec.edu.mate.view.Countdown;

public class CountdownFragment extends BaseFragment {

    /**
     * Holds either the literal "devices" for a device unlock or a package name, whose app label is
     * then shown.
     */
    private String unlockType;
    private boolean isCountdownMode;
    private String rangeHint;
    private long durationMillis;
    private boolean isDeviceUnlock;

    private Countdown countdownView;
    private TextView userNameView;

    private ReceiverManager.ReceiverListener screenReceiver;

    @Override
    public void addFragment(final FragmentManager manager, final Object... args) {
        super.addFragment(manager, args);
        // Only args[0] is read, and it must be a Bundle. Missing keys fall back to Bundle
        // defaults: a null type, mode off, a null hint and a duration of 0.
        if (args.length > 0) {
            final Bundle params = (Bundle) args[0];
            unlockType = params.getString("k_w_unlock");
            // Countdown mode holds only when the int is exactly 101. An absent key reads as 0,
            // which turns the mode off.
            isCountdownMode = params.getInt("k_c_t") == 101;
            rangeHint = params.getString("k_h_c");
            durationMillis = params.getLong("k_a_l_t");
            // TextUtils.equals accepts a null type, which then counts as an app unlock.
            isDeviceUnlock = TextUtils.equals(unlockType, "devices");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.activity_countdown, container, false);
        contentView.setClickable(true);
        bindViews(contentView);
        return contentView;
    }

    @Override
    public void onDestroy() {
        countdownView.stop();
        super.onDestroy();
    }

    private void bindViews(View contentView) {
        countdownView = contentView.findViewById(R.id.countdown);
        userNameView = contentView.findViewById(R.id.countdown_user_name);
        contentView.findViewById(R.id.countdown_determine).setOnClickListener(v -> onDetermineClick(v));
        // Device unlocks show fixed phone text and a motto; app unlocks look up the app by package
        // name.
        if (isDeviceUnlock) {
            bindDeviceHints(contentView);
        } else {
            bindAppHints(unlockType, contentView);
        }
        contentView.findViewById(R.id.countdown_unlock).setOnClickListener(v -> onUnlockClick(v));

        userNameView.setText(UserConfigStore.getKidName());
        // Started last, once every text and listener is in place.
        finishActivity();
    }

    private void onDetermineClick(final View view) {
        // Closes the screen, then records the unlock type with the time from Clock.now().
        finishAsync();
        UnlockRecord.save(unlockType, Clock.now());
    }

    private void onUnlockClick(View view) {
        new UnlockQrFragment().addFragment(getFragmentManager(), unlockType, CountdownFragment.class);
    }

    private void finishActivity() {
        // durationMillis and the mode flag come from addFragment, and the callback runs
        // onCountdownFinished.
        countdownView.start(durationMillis, isCountdownMode, () -> {
            onCountdownFinished();
        });
    }

    private void registerScreenReceiver() {
        if (screenReceiver != null) {
            return;
        }

        screenReceiver = (context, intent, receiverType, receiverSubType) -> {
            onScreenEvent(context, intent, receiverType, receiverSubType);
        };
        ReceiverManager.registerListener(ReceiverType.ECoreReceiver_Screen, screenReceiver);
    }

    private static void onScreenEvent(Context context, Intent intent, ReceiverType receiverType, ReceiverSubType receiverSubType) {
        switch (receiverSubType) {
            default:
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindDeviceHints(final View contentView) {
        ((TextView) contentView.findViewById(R.id.countdown_hint_name)).setText(R.string.phone);
        ((TextView) contentView.findViewById(R.id.countdown_range_hint)).setText(rangeHint);
        ((TextView) contentView.findViewById(R.id.motto)).setText(R.string.devices_motto);
    }

    private void bindAppHints(final String pkgName, final View contentView) {
        final ApplicationInfo info = AppPkgInfoUtils.getApplicationInfo(pkgName);
        ((TextView) contentView.findViewById(R.id.countdown_range_hint)).setText(rangeHint);
        // If the package cannot be resolved, the name view keeps whatever text the layout gives
        // it.
        if (info != null) {
            final PackageManager pm = DeviceInfo.getContext().getPackageManager();
            ((TextView) contentView.findViewById(R.id.countdown_hint_name)).setText(info.loadLabel(pm));
        }
    }

    private void onCountdownFinished() {
        if (isDeviceUnlock) {
            // ACTION_COUNTDOWN_END is sent to DeviceControlStore only for device unlocks, before the
            // screen closes.
            Flux.handleEvent(DeviceControlStore.class, DeviceControlStore.ACTION_COUNTDOWN_END);
        }
        // Both unlock types close the screen when the time is up.
        finishAsync();
    }
}
