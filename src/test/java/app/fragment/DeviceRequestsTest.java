package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.AppMetaApi.AppMetaData;
import retrofit.BindCheckApi.BindCheckResult;
import retrofit.CheckAdaptApi.CheckAdaptApiResult;
import retrofit.CheckVerApi.CheckVerResult;

/**
 * The kid's device talking to the stand-in server through the request classes as the screens call
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRequestsTest {

    @Before
    public void setUp() throws Exception {
        Probe.server();
    }

    @Test
    public void registeredDeviceSeesItsBindingOnceAParentScansIt() throws Exception {
        String ueid = Probe.registerDevice();
        assertFalse(ueid.isEmpty());

        Probe<BindCheckResult, String> before = new Probe<>();
        new BindCheckRequest(before).requestBindCheck();
        assertEquals(0, before.await().<BindCheckResult>in().data.status);

        Probe.loginParent("13800000001");
        Probe.bindKid(ueid);
        Probe<BindCheckResult, String> after = new Probe<>();
        new BindCheckRequest(after).requestBindCheck();
        assertEquals(1, after.await().<BindCheckResult>in().data.status);
    }

    @Test
    public void adaptConfigCarriesTheBoundParentsPhone() throws Exception {
        String ueid = Probe.registerDevice();
        Probe.loginParent("13800000002");
        Probe.bindKid(ueid);

        Probe<String, String> probe = new Probe<>();
        new CheckAdaptRequest(probe).requestCheckAdapt();
        String json = probe.await().in();
        assertEquals("13800000002", JsonUtils.fromJson(json, CheckAdaptApiResult.class).data.parentTel);
    }

    @Test
    public void versionCheckFlagsAnUpgradeOnlyForAnotherRelease() throws Exception {
        Probe.registerDevice();
        Probe<CheckVerResult, String> same = new Probe<>();
        new CheckVerRequest(same).requestCheckVer();
        same.await().in();
        assertFalse(UserConfigStore.isServerUpgrade());

        Probe.server().setRelease("1.4.0", "fixes", "http://portal.example/app.apk", false);
        Probe<CheckVerResult, String> newer = new Probe<>();
        new CheckVerRequest(newer).requestCheckVer();
        assertEquals("http://portal.example/app.apk", newer.await().<CheckVerResult>in().data.downUrl);
        assertTrue(UserConfigStore.isServerUpgrade());
        Probe.server().setRelease("1.3.8", "", "", false);
    }

    @Test
    public void appMetaAnswersKnownPackagesAndFailsWithNone() throws Exception {
        Probe.registerDevice();
        Probe.server().putAppMeta("com.example.math", "Math", "http://portal.example/math.png", 3);

        Probe<List<AppMetaData>, String> known = new Probe<>();
        AppMetaRequest.request(known, Arrays.asList("com.example.math", "com.example.none"));
        List<AppMetaData> metas = known.await().in();
        assertEquals(1, metas.size());
        assertEquals("Math", metas.get(0).name);
        assertEquals(3, metas.get(0).type);

        Probe<List<AppMetaData>, String> unknown = new Probe<>();
        AppMetaRequest.request(unknown, Collections.singletonList("com.example.none"));
        assertFalse(unknown.await().input);
    }

    @Test
    public void refusalAndAnUnreachableServerReachHandleOutput() throws Exception {
        Probe.registerDevice();
        RoleStore.setParent(true);
        Probe<String, String> refused = new Probe<>();
        ParentRegistrar.registerWithCallback(refused, "13800000004", "000000");
        assertFalse(refused.await().input);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        OkHttpProvider.getClient().connectionPool().evictAll();
        try {
            Probe<List<AppMetaData>, String> down = new Probe<>();
            AppMetaRequest.request(down, Collections.singletonList("com.example.math"));
            assertFalse(down.await().input);
            assertTrue(String.valueOf(down.value).contains("ConnectException"));
        } finally {
            Probe.server();
        }
    }
}
