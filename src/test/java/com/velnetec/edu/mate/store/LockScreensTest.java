package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxTest;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.activity.DevicesLimitActivity;
import com.velnetec.edu.mate.devices_apps.TopAppObservable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import app.fragment.Clock;
import app.fragment.UnlockUtils;
import app.fragment.UserConfigStore;

/**
 * The child's lock screens as the limit stores raise them from the stored server config and the
 * foreground app. The local time is set to noon so the rules' hours are fixed.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private static final String GAME = "com.example.game";
    private static final String VIDEO = "com.example.video";

    private final TimeZone zone = TimeZone.getDefault();
    private ShadowUsageStatsManager usage;

    @Before
    public void setUp() throws Exception {
        server.StandInServer.start();
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(12) - now % Clock.DAY_MILLIS), "noon"));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        ShadowSettings.setCanDrawOverlays(false);
        // No rules left to raise a screen in a later test; no unlock kept.
        config("\"appAllows\":[]");
        UserConfigStore.setLong("devices_unlockTime", 0);
        // The stores outlive the test in this JVM: they stop watching the foreground.
        // deleteObservers() passes by TopAppObservable's own stop, which forgets the last app; removing
        // a null observer from the empty list runs it.
        TopAppObservable.getInstance().deleteObservers();
        TopAppObservable.getInstance().deleteObserver(null);
    }

    /** The config the server sent last, replayed to the limit stores as after a sync. */
    private static void config(String rules) {
        UserConfigStore.setServerConfig("{\"data\":{\"status\":1,\"bind\":1,\"kidName\":\"Mia\",\"parentTel\":\"13800000031\",\"appBans\":[],"
                + rules + "}}");
        Flux.handleEvent(ClientConfigStore.class, ClientConfigStore.ACTION_REFRESH_CONFIG);
    }

    /** pkg came to the front minutesAgo minutes ago. */
    private void front(String pkg, long millisAgo) {
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main")
                .setTimeStamp(System.currentTimeMillis() - millisAgo).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The store host starts with the first event, slowly under Robolectric. */
    private static boolean await(BooleanSupplier condition) {
        return FluxTest.await(condition) || FluxTest.await(condition) || FluxTest.await(condition);
    }

    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void appOverItsDailyLimitOrOutsideItsHoursMeetsTheLimitScreen() {
        config("\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1},{\"app\":\"" + VIDEO + "\",\"maxHour\":0,"
                + "\"allowRange\":[{\"fromHour\":\"18\",\"fromMin\":\"00\",\"toHour\":\"19\",\"toMin\":\"30\"}]}]");
        ShadowSettings.setCanDrawOverlays(true);
        // The game played two hours: over its hour.
        front(GAME, TimeUnit.HOURS.toMillis(2));
        assertTrue(await(() -> windows().size() == 1));
        assertEquals(GAME, text(windows().get(0), R.id.app_limit_app_name));
        // The video app outside its hours: the same screen, now for it.
        front(VIDEO, 1000);
        assertTrue(await(() -> VIDEO.equals(text(windows().get(0), R.id.app_limit_app_name))));
    }

    /** The activity the store started last, built and shown. */
    private static <T extends android.app.Activity> T started(Class<T> type) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(await(() -> app.peekNextStartedActivity() != null));
        Intent intent = app.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutTheOverlayPermissionTheLimitScreenIsAnActivity() {
        config("\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1}]");
        front(GAME, TimeUnit.HOURS.toMillis(2));
        AppLimitActivity activity = started(AppLimitActivity.class);
        assertEquals(GAME, ((TextView) activity.findViewById(R.id.app_limit_app_name)).getText().toString());
    }

    @Test
    public void anAppUnderAuditShowsTheAuditQrUntilTheParentApprovesIt() {
        config("\"strictMode\":1,\"appAllows\":[]");
        ShadowSettings.setCanDrawOverlays(true);
        front(GAME, 1000);
        assertTrue(await(() -> windows().size() == 1));
        assertEquals(GAME, text(windows().get(0), R.id.audio_app_name));
        // The parent approves: the app comes listed in the next config.
        config("\"strictMode\":1,\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":0}]");
        assertTrue(await(() -> windows().isEmpty()));
    }

    @Test
    public void aCountdownEndsInTheAppLock() {
        config("\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1}]");
        ShadowSettings.setCanDrawOverlays(true);
        // One second of its hour left: the countdown, then the limit screen.
        front(GAME, TimeUnit.HOURS.toMillis(1) - 1000);
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.countdown) != null));
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.app_limit_app_name) != null));
    }

    @Test
    public void aCountdownEndsInTheDeviceLock() {
        // 12:00:57, three seconds before a banned hour.
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(12) + 57000 - now % Clock.DAY_MILLIS), "noon"));
        ShadowSettings.setCanDrawOverlays(true);
        config("\"appAllows\":[],\"DevBanRange\":[{\"fromHour\":\"12\",\"fromMin\":\"01\",\"toHour\":\"13\",\"toMin\":\"00\"}]");
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.countdown) != null));
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.devices_limit_kid_name) != null));
    }

    @Test
    public void theDeviceLockOutsideItsHoursUnlocksByTheCodeAndCallsTheParent() {
        config("\"appAllows\":[],\"DevBanRange\":[{\"fromHour\":\"11\",\"fromMin\":\"00\",\"toHour\":\"13\",\"toMin\":\"00\"}]");
        DevicesLimitActivity lock = started(DevicesLimitActivity.class);
        lock.findViewById(R.id.call_phone).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000031", call.getDataString());

        lock = started(DevicesLimitActivity.class);
        lock.findViewById(R.id.unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(await(() -> UserConfigStore.getUnlockPwd() != 0));
        lock.findViewById(R.id.go_password_unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.EditText code = ((com.velnetec.edu.mate.view.VerifyCodeView) lock.findViewById(R.id.pwd_unlock)).getEditText();
        code.setText(String.valueOf(UserConfigStore.getUnlockPwd()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnlockUtils.isWithinValidity("devices"));
    }

    @Test
    public void theDeviceLockUnlocksByTheParentsPush() throws Exception {
        new app.fragment.RegisterRequest(new app.fragment.Pipe<Boolean, String>() {
            public void handleInput(Boolean ok) { }
            public void handleOutput(String error) { }
        }).register();
        assertTrue(await(() -> !android.text.TextUtils.isEmpty(UserConfigStore.getUeid())));
        com.velnetec.edu.mate.activity.ParentSide.bind("13900000031", UserConfigStore.getUeid());
        config("\"appAllows\":[],\"DevBanRange\":[{\"fromHour\":\"11\",\"fromMin\":\"00\",\"toHour\":\"13\",\"toMin\":\"00\"}]");
        DevicesLimitActivity lock = started(DevicesLimitActivity.class);
        lock.findViewById(R.id.unlock).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(await(() -> UserConfigStore.getUnlockPwd() != 0));
        try (okhttp3.Response approved = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://portal.example/halo/unlock/" + UserConfigStore.getUeid() + "/20").build()).execute()) {
            assertEquals(200, approved.code());
        }
        assertTrue(await(() -> UnlockUtils.isWithinValidity("devices")));
    }
}
