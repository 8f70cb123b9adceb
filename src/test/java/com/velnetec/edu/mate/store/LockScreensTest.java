package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxTest;
import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.activity.AppLimitActivity;
import com.velnetec.edu.mate.activity.ChildFlowsTest;
import com.velnetec.edu.mate.activity.DevicesLimitActivity;
import com.velnetec.edu.mate.activity.FirstStartTest;
import com.velnetec.edu.mate.activity.ParentSide;
import com.velnetec.edu.mate.activity.Screen;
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
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;

import app.fragment.Clock;
import app.fragment.HomeFragment;
import app.fragment.UnlockUtils;
import app.fragment.UserConfigStore;
import server.StandInServer;

/**
 * The child's lock screens as the limit stores raise them from the rules that the parent set on
 * the server (chkupd at the app's start) and the foreground app. Each test starts with a new
 * phone bound to a parent; the local time is set to noon so the rules' hours are fixed.
 */
@RunWith(RobolectricTestRunner.class)
public class LockScreensTest {
    private static final String GAME = "com.example.game";
    private static final String VIDEO = "com.example.video";
    private static final String PAY = "com.example.chat";
    private static final String PARENT = "13900000031";

    private final TimeZone zone = TimeZone.getDefault();
    private ShadowUsageStatsManager usage;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(12) - now % Clock.DAY_MILLIS), "noon"));
        FirstStartTest.grantSpecialPermissions();
        Context app = RuntimeEnvironment.getApplication();
        usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Where the chat app's pay page is: the server's page config, there before the phone starts.
        StandInServer.start().setAdaptation("android", "{\"deepClientCfg\":{\"wxPay\":{\"pkg\":\"" + PAY
                + "\",\"className\":\"" + PAY + ".Main\"}}}");
        ChildFlowsTest.boundChildHome(PARENT);
        // The start's own rules query is answered before a test sets its rules, so that openApp
        // waits for the answer to its own query.
        Screen.until(() -> String.valueOf(UserConfigStore.getServerConfig()).contains(PARENT));
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        StandInServer.start().setAdaptation("android", "{}");
        ShadowSettings.setCanDrawOverlays(false);
        // No rules left in the stores (they outlive the test) to raise a screen in a later test; no
        // unlock kept.
        UserConfigStore.setServerConfig("{\"data\":{\"status\":1,\"bind\":1,\"appBans\":[],\"appAllows\":[],\"deepCfg\":{}}}");
        Flux.handleEvent(ClientConfigStore.class, ClientConfigStore.ACTION_REFRESH_CONFIG);
        UserConfigStore.setLong("devices_unlockTime", 0);
        // The stores outlive the test in this JVM: they stop watching the foreground.
        // deleteObservers() passes by TopAppObservable's own stop, which forgets the last app; removing
        // a null observer from the empty list runs it.
        TopAppObservable.getInstance().deleteObservers();
        TopAppObservable.getInstance().deleteObserver(null);
    }

    /** The parent sets these rules on the server; the child then opens the app, whose start fetches them. */
    private static void config(String rules) throws Exception {
        StandInServer.start().setRules(UserConfigStore.getUeid(), "{" + rules + "}");
        openApp();
    }

    /** The child opens the app: its start asks the server for the rules (chkupd). */
    private static void openApp() {
        String before = UserConfigStore.getServerConfig();
        new Screen().waitFor(HomeFragment.class);
        Screen.until(() -> !Objects.equals(before, UserConfigStore.getServerConfig()));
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

    /** The overlays shown (the app's own activities' windows left out). */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().filter(view ->
                ((WindowManager.LayoutParams) view.getLayoutParams()).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW)
                .collect(Collectors.toList());
    }

    private static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    @Test
    public void appOverItsDailyLimitOrOutsideItsHoursMeetsTheLimitScreen() throws Exception {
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

    @Test
    public void aPayPageNamedInTheDeepConfigShowsItsOverlayInFrontWhileThePagesAreWatched() throws Exception {
        // The parent has the pay pages watched.
        int watching = TopAppObservable.getInstance().countObservers();
        config("\"deepCfg\":{\"admin\":1,\"wxpay\":1}");
        ShadowSettings.setCanDrawOverlays(true);
        // The deep-page store takes the flags on its own thread, and then watches the foreground.
        assertTrue(await(() -> TopAppObservable.getInstance().countObservers() > watching));
        front(PAY, 1000);
        String label = RuntimeEnvironment.getApplication().getString(R.string.we_chat_pay);
        assertTrue(await(() -> windows().size() == 1 && label.equals(text(windows().get(0), R.id.deep_app_text))));
        // The parent stops watching while the pay page is still in front: its overlay goes.
        config("\"deepCfg\":{}");
        assertTrue(await(() -> windows().isEmpty()));
    }

    /**
     * 12:00:40, twenty seconds before the device's banned hour (the app's start, which fetches it,
     * takes some of them; the countdown, on the wall clock, ends five seconds after that hour).
     */
    private static void banFrom1201At120040() throws Exception {
        long now = System.currentTimeMillis();
        TimeZone.setDefault(new SimpleTimeZone((int) (TimeUnit.HOURS.toMillis(12) + 40000 - now % Clock.DAY_MILLIS), "noon"));
        config("\"appAllows\":[],\"DevBanRange\":[{\"fromHour\":\"12\",\"fromMin\":\"01\",\"toHour\":\"13\",\"toMin\":\"00\"}]");
    }

    /**
     * The countdown to the banned hour shows as an overlay (granted for the app's start); the grant
     * is taken back meanwhile, so the lock at the countdown's end comes as an activity.
     */
    private static DevicesLimitActivity lockedWithoutOverlays() throws Exception {
        banFrom1201At120040();
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.countdown) != null));
        ShadowSettings.setCanDrawOverlays(false);
        return started(DevicesLimitActivity.class);
    }

    /** The activity of this type that the store started next, built and shown (the app's other starts passed by). */
    private static <T extends android.app.Activity> T started(Class<T> type) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        BooleanSupplier found = () -> {
            Intent next = app.peekNextStartedActivity();
            if (next != null && (next.getComponent() == null || !type.getName().equals(next.getComponent().getClassName()))) {
                app.getNextStartedActivity();
                return false;
            }
            return next != null;
        };
        // A lock screen after a countdown waits for its end.
        assertTrue(await(found) || await(found));
        T activity = Robolectric.buildActivity(type, app.getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void withoutTheOverlayPermissionTheLimitScreenIsAnActivity() throws Exception {
        config("\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1}]");
        // The overlay grant taken back after the app's start (the guide wants it there).
        ShadowSettings.setCanDrawOverlays(false);
        front(GAME, TimeUnit.HOURS.toMillis(2));
        AppLimitActivity activity = started(AppLimitActivity.class);
        assertEquals(GAME, ((TextView) activity.findViewById(R.id.app_limit_app_name)).getText().toString());
    }

    @Test
    public void anAppUnderAuditShowsTheAuditQrUntilTheParentApprovesIt() throws Exception {
        config("\"strictMode\":1,\"appAllows\":[]");
        ShadowSettings.setCanDrawOverlays(true);
        front(GAME, 1000);
        assertTrue(await(() -> windows().size() == 1));
        assertEquals(GAME, text(windows().get(0), R.id.audio_app_name));
        // The kid's parent opens the page of the audit QR code: the app comes listed in the next config.
        try (okhttp3.Response approved = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url("http://kid.appvendor.example/halo/audit/" + UserConfigStore.getUeid() + "/" + GAME)
                .header("Cookie", "uid=" + ParentSide.login(PARENT)).build()).execute()) {
            assertEquals(200, approved.code());
        }
        openApp();
        assertTrue(await(() -> windows().isEmpty()));
    }

    @Test
    public void aCountdownEndsInTheAppLock() throws Exception {
        config("\"appAllows\":[{\"app\":\"" + GAME + "\",\"maxHour\":1}]");
        ShadowSettings.setCanDrawOverlays(true);
        // Ten seconds of its hour left: the countdown, then (on the wall clock) the limit screen.
        front(GAME, TimeUnit.HOURS.toMillis(1) - 10000);
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.countdown) != null));
        BooleanSupplier locked = () -> windows().size() == 1 && windows().get(0).findViewById(R.id.app_limit_app_name) != null;
        assertTrue(await(locked) || await(locked));
    }

    @Test
    public void aCountdownEndsInTheDeviceLock() throws Exception {
        banFrom1201At120040();
        assertTrue(await(() -> windows().size() == 1 && windows().get(0).findViewById(R.id.countdown) != null));
        BooleanSupplier locked = () -> windows().size() == 1 && windows().get(0).findViewById(R.id.devices_limit_kid_name) != null;
        assertTrue(await(locked) || await(locked));
    }

    @Test
    public void theDeviceLockOutsideItsHoursUnlocksByTheCodeAndCallsTheParent() throws Exception {
        DevicesLimitActivity lock = lockedWithoutOverlays();
        lock.findViewById(R.id.call_phone).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + PARENT, call.getDataString());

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
}
