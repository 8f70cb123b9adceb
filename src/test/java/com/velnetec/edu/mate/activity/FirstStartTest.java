package com.velnetec.edu.mate.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.VideoView;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.receiver.ReceiverManager;
import com.velnetec.edu.mate.receiver.ReceiverType;
import com.velnetec.edu.mate.store.DeviceControlStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import app.fragment.AppRecordsUnbindFragment;
import app.fragment.HomeFragment;
import app.fragment.PermissionFragment;
import app.fragment.RoleChildrenFragment;
import app.fragment.RoleStore;
import app.fragment.SelectRoleFragment;
import app.fragment.UserConfigStore;
import app.fragment.VideoFragment;
import server.StandInServer;

/**
 * The first start on a new phone, from MainActivity: the special-permission guide, then the
 * registration with the server, the role choice, and the child's home.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + System.nanoTime());
    }

    /** What the user turns on in the system settings the guide opens. */
    public static void grantSpecialPermissions() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                context.getPackageName() + "/com.velnetec.edu.mate.service.EduNotificationService");
    }

    @Test
    public void newPhoneShowsThePermissionGuideFirst() {
        Screen screen = new Screen();
        screen.waitFor(PermissionFragment.class);
        assertTrue(screen.texts().contains(screen.activity.getString(R.string.suspension_text_des)));
    }

    @Test
    public void theGuideGoesOnToTheRoutedScreenOnceThePermissionsAreOn() {
        Screen screen = new Screen();
        PermissionFragment guide = screen.waitFor(PermissionFragment.class);
        grantSpecialPermissions();
        // The last step: auto start, which this phone has no settings page for.
        guide.getView().findViewById(R.id.request_from_boot).findViewById(R.id.settings_go).performClick();
        assertEquals(screen.activity.getString(R.string.permission_opened_hint), Screen.dialogOk());
        screen.waitFor(SelectRoleFragment.class);
    }

    @Test
    public void theGuidesTutorialButtonPlaysTheVideoFromTheServer() throws Exception {
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        StandInServer.start().setTutorial(2, video);
        Screen screen = new Screen();
        PermissionFragment guide = screen.waitFor(PermissionFragment.class);
        guide.getView().findViewById(R.id.request_suspension).findViewById(R.id.settings_play_video).performClick();
        VideoFragment player = screen.waitFor(VideoFragment.class);
        VideoView view = player.getView().findViewById(R.id.video);
        Screen.until(() -> shadowOf(view).getVideoPath() != null);
        // The player opens the address that the server named: the server's video.
        try (okhttp3.Response opened = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder()
                .url(shadowOf(view).getVideoPath()).build()).execute()) {
            assertArrayEquals(video, opened.body().bytes());
        }
    }

    @Test
    public void withPermissionsTheAppRegistersThenAsksTheRoleAndAChildLandsHome() {
        grantSpecialPermissions();
        Screen screen = new Screen();
        screen.waitFor(SelectRoleFragment.class);
        assertFalse(UserConfigStore.getUeid().isEmpty());

        screen.click(R.id.select_children);
        screen.waitFor(RoleChildrenFragment.class);
        screen.click(R.id.role_boy);
        screen.waitFor(HomeFragment.class);
        assertFalse(RoleStore.isParent());
        assertTrue(RoleStore.isRoleFinish());
        assertTrue(screen.activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof AppRecordsUnbindFragment));
    }

    @Test
    public void theScreenComingOnBeforeAnyConfigLeavesTheStoresRunning() {
        Screen screen = new Screen();
        screen.waitFor(PermissionFragment.class);
        // The stores start with the app's provider, as at a device's process start.
        Flux.getState(DeviceControlStore.class);
        Screen.until(() -> ReceiverManager.isRegistered(ReceiverType.ECoreReceiver_Screen));
        Looper stores = Flux.getLooper2();
        // Not bound: no config has given the device limit store any rules.
        screen.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Screen.settle();
        assertTrue(stores.getThread().isAlive());
    }
}
