package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.widget.TextView;

import com.gardatia.emm.framework.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.FluxTest;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.edu.mate.store.PushStore;
import com.velnetec.edu.mate.store.UploadStore;
import com.velnetec.edu.mate.store.VisualProtectionStore;
import com.velnetec.edu.mate.store.bean.UnlockBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit.CheckUpdateResult;
import retrofit.UseRecordsApi.UseRecordsApiResult;

/**
 * The app's stores as the screens reach them through Flux, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    /** Held here: an action keeps its subscribers only weakly. */
    private FluxStore subscriber;

    @Before
    public void setUp() throws Exception {
        Probe.server();
    }

    /** Collects what a store answers, as the screens' RemoteResultTasks get it. */
    private static List<Object> waitFor(Class<? extends FluxStore> store, int event) {
        final List<Object> answers = new CopyOnWriteArrayList<>();
        Flux.handleForCallback(store, new RemoteResultTask() {
            @Override
            public void onSuccess(Object result) {
                answers.add(result);
            }

            @Override
            public void onError(Throwable e) {
                answers.add(e);
            }
        }, event);
        return answers;
    }

    /** The parent's side: a page of the stand-in, e.g. an approval. */
    private static void parentOpens(String path) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url("http://portal.example/halo/" + path).build())
                .execute().close();
    }

    private static int notifyRows() {
        try (Cursor cursor = DeviceInfo.getContext().getContentResolver()
                .query(EduClientProvider.NOTIFY_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void configSyncStoresTheRulesHandsThemOnAndResetsOnUnbind() throws Exception {
        String ueid = Probe.registerDevice();
        Probe.loginParent("13800000021");
        Probe.bindKid(ueid);
        RoleStore.setParent(false);
        UserConfigStore.setServerBind(true);
        // A record from before; this first provider call also starts the store host.
        NotifyHelper.insert("old", NotifyHelper.TYPE_SCREEN);
        // A store that subscribes to the config, as the limit stores do.
        final List<Object> heard = new CopyOnWriteArrayList<>();
        subscriber = new FluxStore(ReflectionHelpers.callStaticMethod(Flux.class, "getInstance")) {
            @Override
            public void update(Store store, Object data) {
                heard.add(data);
            }
        };
        Flux.getDispatcher().registerStore(CheckUpdateStore.class, subscriber);

        List<Object> bound = waitFor(ClientConfigStore.class, ClientConfigStore.ACTION_SEND_RESULT);
        assertTrue(FluxTest.await(() -> !heard.isEmpty()));
        assertTrue(((CheckUpdateResult) heard.get(0)).data.isBind());
        assertTrue(UserConfigStore.getServerConfig().contains("13800000021"));
        assertEquals("13800000021", UserConfigStore.getParentTel());
        assertTrue(bound.isEmpty());

        // The parent removes the kid: the next sync answers 0 and wipes the device's records.
        assertEquals(1, notifyRows());
        RoleStore.setParent(true);
        Probe<String, String> removed = new Probe<>();
        KidRoleUpdater.changeKidStatusWithCallback(removed, true, ueid);
        removed.await().in();
        RoleStore.setParent(false);
        List<Object> unbound = waitFor(ClientConfigStore.class, ClientConfigStore.ACTION_SEND_RESULT);
        assertTrue(FluxTest.await(() -> !unbound.isEmpty() && notifyRows() == 0));
        assertEquals(0, unbound.get(0));
        assertTrue(FluxTest.await(() -> heard.size() == 2));
        assertTrue(!((CheckUpdateResult) heard.get(1)).data.isBind());
    }

    @Test
    public void pushesReachTheWaitingCallersAndBecomeNotifyRecords() throws Exception {
        String ueid = Probe.registerDevice();
        List<Object> bound = waitFor(PushStore.class, PushStore.CODE_BIND);
        Probe.loginParent("13800000022");
        Probe.bindKid(ueid);
        assertTrue(FluxTest.await(() -> !bound.isEmpty()));

        UserConfigStore.setUnlockPwd(123456);
        List<Object> unlocked = waitFor(PushStore.class, PushStore.CODE_UNLOCK);
        List<Object> uninstalled = waitFor(PushStore.class, PushStore.CODE_UNINSTALL);
        parentOpens("unlock/" + ueid + "/15");
        assertTrue(FluxTest.await(() -> !unlocked.isEmpty()));
        UnlockBean bean = (UnlockBean) unlocked.get(0);
        assertEquals(123456, bean.firstValue);
        assertEquals(15, bean.secondValue);
        assertTrue(uninstalled.isEmpty());
        parentOpens("uninstall/" + ueid);
        assertTrue(FluxTest.await(() -> !uninstalled.isEmpty()));

        // The parent locates the device and takes a screenshot: the notification list fills.
        parentOpens("locate/" + ueid);
        parentOpens("snap/" + ueid);
        assertTrue(FluxTest.await(() -> notifyRows() == 2));
        ContentResolver resolver = DeviceInfo.getContext().getContentResolver();
        try (Cursor cursor = resolver.query(EduClientProvider.NOTIFY_URI, null, null, null, "_id")) {
            cursor.moveToFirst();
            NotifyItem item = NotifyHelper.fromCursor(cursor);
            assertTrue(item.isLocation());
            assertEquals("Location", item.title);
            cursor.moveToNext();
            assertEquals("Screenshot", NotifyHelper.fromCursor(cursor).title);
        }
    }

    @Test
    public void usageRecordsAreUploadedBeforeTheQuery() throws Exception {
        Probe.registerDevice();
        Context app = DeviceInfo.getContext();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.math")
                .setTimeStamp(now - 120_000).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.math")
                .setTimeStamp(now - 60_000).setEventType(UsageEvents.Event.MOVE_TO_BACKGROUND).build());
        UserConfigStore.setLastUpload(0);

        List<Object> uploaded = waitFor(UploadStore.class, UploadStore.ACTION_UPLOAD);
        assertTrue(FluxTest.await(() -> !uploaded.isEmpty()));
        assertEquals(true, uploaded.get(0));
        Probe<String, String> query = new Probe<>();
        new UseRecordsRequest(query).queryUseRecords(now - 120_000);
        String logs = JsonUtils.fromJson(query.await().<String>in(), UseRecordsApiResult.class).data.logs;
        assertEquals("{\"pkg\":\"com.example.math\",\"from\":" + (now - 120_000) / 1000 + ",\"to\":"
                + (now - 60_000) / 1000 + "}", logs);
    }

    @Test
    public void debugScreenShowsEachStoresValue() {
        DebugStoreActivity activity = Robolectric.buildActivity(DebugStoreActivity.class,
                new Intent(VisualProtectionStore.class.getName())).setup().get();
        assertTrue(FluxTest.await(() -> {
            TextView value = activity.getSupportFragmentManager()
                    .findFragmentByTag(VisualProtectionStore.class.getName()).getView().findViewById(R.id.store_value);
            return value.getText().toString().matches("\\d+");
        }));
        assertEquals(Flux.getStoreClasses().size(), activity.getSupportFragmentManager().getFragments().size());
    }
}
