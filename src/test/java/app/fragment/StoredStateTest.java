package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The state the first screen is chosen from (FragmentRouter reads it) as the app's start sets up
 * its stores: it is kept across a restart, and the logout's clearAll calls wipe it.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredStateTest {

    /** A new process: the app's start opens the stores again from their files. */
    private static void restart() {
        Context app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        DeviceInfo.init(app);
    }

    @Test
    public void userStateSurvivesRestartAndClearAllResetsIt() {
        UserConfigStore.setUeid("ue-42");
        UserConfigStore.setServerBind(true);
        RoleStore.setRoleFinish(true);
        RoleStore.setParent(true);
        RoleStore.setUid("uid-7");
        GuideStore.setParentLogin(true);
        GuideStore.setHasChildren(true);
        GuideStore.setGuide(true);
        GuideStore.setMaxHour(3);

        restart();
        assertEquals("ue-42", UserConfigStore.getUeid());
        assertTrue(UserConfigStore.isServerBind());
        assertTrue(RoleStore.isRoleFinish());
        assertTrue(RoleStore.isParent());
        assertEquals("uid-7", RoleStore.getUid());
        assertTrue(GuideStore.isParentLogin());
        assertTrue(GuideStore.hasChildren());
        assertTrue(GuideStore.isGuide());
        assertEquals(3, GuideStore.getMaxHour());

        // The logout (HomeFragment) clears all three stores.
        UserConfigStore.clearAll();
        RoleStore.clearAll();
        GuideStore.clearAll();
        restart();
        assertNull(UserConfigStore.getUeid());
        assertFalse(UserConfigStore.isServerBind());
        assertFalse(RoleStore.isRoleFinish());
        assertFalse(RoleStore.isParent());
        assertNull(RoleStore.getUid());
        assertFalse(GuideStore.isParentLogin());
        assertFalse(GuideStore.hasChildren());
        assertFalse(GuideStore.isGuide());
    }

    @Test
    public void clearingTheUserStoreKeepsTheRole() {
        // Settings and Mine log out with UserConfigStore and GuideStore only.
        UserConfigStore.setServerBind(true);
        RoleStore.setRoleFinish(true);
        UserConfigStore.clearAll();
        GuideStore.clearAll();
        restart();
        assertFalse(UserConfigStore.isServerBind());
        assertTrue(RoleStore.isRoleFinish());
        // Unset values read as the stores' defaults.
        assertEquals(-1, UserConfigStore.getMarket());
        assertEquals("Child", UserConfigStore.getKidName());
    }
}
