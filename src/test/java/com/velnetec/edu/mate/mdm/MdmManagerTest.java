package com.velnetec.edu.mate.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnetec.edu.mdm.EduHMdm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import app.fragment.GuideStore;

@RunWith(RobolectricTestRunner.class)
public class MdmManagerTest {
    private Application app;

    @Before
    public void onHwChannel() {
        app = RuntimeEnvironment.getApplication();
        Bundle meta = new Bundle();
        meta.putBoolean("CHANNEL_HW", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    private static EduHMdm vendor() throws Exception {
        Field field = HwMdmFacade.class.getDeclaredField("mdmInstance");
        field.setAccessible(true);
        return (EduHMdm) field.get(null);
    }

    @Test
    public void activationAppliesTheSelfProtectionOnceAndClearingLiftsIt() throws Exception {
        String pkg = app.getPackageName();
        assertFalse(MdmManager.isAdminActive2());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MdmManager.startAdmin(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.getAction());
        assertEquals(MdmManager.getAdminComponent(),
                started.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // The user accepts: the system activates the admin and tells its receiver.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(MdmManager.getAdminComponent());
        new EduDeviceReceiver().onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));

        assertTrue(MdmManager.isAdminActive2());
        EduHMdm vendor = vendor();
        assertTrue(vendor.persistentApps.contains(pkg));
        assertTrue(vendor.uninstallBlocked.contains(pkg));
        assertTrue(vendor.deactivateDisabled.contains(pkg));
        assertTrue(vendor.ignoreRelaunch.contains(pkg));
        assertTrue(GuideStore.isHwFinish());

        MdmHelper.onAppLimitShown("com.game");
        assertEquals(Collections.singletonList("com.game"), vendor.killed);
        assertTrue(HwMdmFacade.setDevicesAllowed2(true, Collections.singletonList("usb-1")));
        assertTrue(vendor.allowedDevices.contains("usb-1"));

        MdmManager.clearMdmPolicies();
        assertFalse(vendor.persistentApps.contains(pkg));
        assertFalse(vendor.uninstallBlocked.contains(pkg));
        assertFalse(vendor.deactivateDisabled.contains(pkg));
    }
}
