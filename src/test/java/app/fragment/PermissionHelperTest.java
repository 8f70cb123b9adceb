package app.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;

import com.velnetec.edu.mate.mdm.MdmManager;
import com.velnetec.edu.mate.service.EduNotificationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("CHANNEL_HW", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    @After
    public void tearDown() {
        ShadowSettings.setCanDrawOverlays(false);
    }

    @Test
    public void specialGateOpensOnlyWithAllFourGrants() {
        assertFalse(PermissionHelper.isAllSpecialEnabled());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + EduNotificationService.class.getName());
        assertTrue(PermissionHelper.isAppsManagerReady());
        assertTrue(PermissionHelper.canDrawOverlays());
        assertTrue(PermissionHelper.isNotificationListenerEnabled());
        // Device admin is the one still missing.
        assertFalse(PermissionHelper.isAllSpecialEnabled());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(MdmManager.getAdminComponent());
        assertTrue(PermissionHelper.isAllSpecialEnabled());

        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(PermissionHelper.isAllSpecialEnabled());
    }
}
