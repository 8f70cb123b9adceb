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

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import retrofit.AppMetaApi.AppMetaData;
import retrofit.BindCheckApi.BindCheckResult;
import retrofit.CheckAdaptApi.CheckAdaptApiResult;
import retrofit.CheckVerApi.CheckVerResult;
import retrofit.UseRecordsApi.UseRecordsApiResult;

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
    public void kidMetaGivesAHeadImageOnlyOnceBound() throws Exception {
        String ueid = Probe.registerDevice();
        Probe<String, String> unbound = new Probe<>();
        KidMetaRequest.request(unbound, null, "Ann", "2015");
        assertFalse(String.valueOf(unbound.await().value), unbound.input);

        Probe.loginParent("13800000003");
        Probe.bindKid(ueid);
        RoleStore.setParent(false);
        Probe<String, String> bound = new Probe<>();
        KidMetaRequest.request(bound, null, "Ann", "2015");
        assertTrue(bound.await().<String>in().startsWith("http://"));
    }

    @Test
    public void useRecordsQueryReturnsTheDaysUploadsOnly() throws Exception {
        String ueid = Probe.registerDevice();
        long now = System.currentTimeMillis() / 1000;
        String today = "{\"pkg\":\"com.example.math\",\"from\":" + (now - 60) + ",\"to\":" + now + "}";
        String lastWeek = "{\"pkg\":\"com.example.game\",\"from\":" + (now - 7 * 86400) + ",\"to\":" + (now - 7 * 86400 + 60) + "}";
        String upload = "{\"ueid\":\"" + ueid + "\",\"logs\":" + JsonUtils.toJson(today + "\n" + lastWeek) + "}";
        new OkHttpClient().newCall(new Request.Builder().url("http://service.example/api_device_v1/uplogs/")
                .post(RequestBody.create(MediaType.get("application/json"), upload)).build()).execute().close();

        Probe<String, String> probe = new Probe<>();
        new UseRecordsRequest(probe).queryUseRecords(System.currentTimeMillis());
        UseRecordsApiResult result = JsonUtils.fromJson(probe.await().<String>in(), UseRecordsApiResult.class);
        assertEquals(today, result.data.logs);
        assertTrue(result.data.upts >= now);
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
