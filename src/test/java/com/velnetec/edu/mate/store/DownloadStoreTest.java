package com.velnetec.edu.mate.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxTest;
import com.gardatia.emm.framework.flux.RemoteResultTask;

import com.velnetec.platform.network.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import retrofit.CheckVerApi;

@RunWith(RobolectricTestRunner.class)
public class DownloadStoreTest {

    @Test
    public void upgradeDownloadReportsProgressThenSuccessToTheCaller() throws Exception {
        // DownloadManager is a process singleton: drop one an earlier test built on its own app.
        java.lang.reflect.Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DownloadManager.setExecutor(null);
        // The file goes where the app puts it (files/download), which the install provider serves.
        DownloadManager.setFileResolver(null);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[256 * 1024])));
        server.start();
        try {
            CheckVerApi.CheckVerData data = new CheckVerApi.CheckVerData();
            data.downUrl = server.url("/upgrade/app.apk").toString();
            final List<Object> progress = new ArrayList<>();
            final List<Object> results = new ArrayList<>();
            // As UpgradeView calls it: the event crosses EduClientProvider, the replies come back
            // through the task's binder on the main thread.
            Flux.handleForCallback(DownloadStore.class, new RemoteResultTask() {
                @Override
                public void onSuccess(Object result) {
                    results.add(result);
                }

                @Override
                public void onError(Throwable e) {
                    results.add(e);
                }

                @Override
                public void onIntermediate(Object result) {
                    progress.add(result);
                }
            }, data);

            assertTrue(FluxTest.await(() -> !results.isEmpty()));
            assertEquals(1, results.get(0));
            assertTrue(progress.size() > 1);
            assertEquals(100, progress.get(progress.size() - 1));
            assertEquals(256 * 1024, new File(RuntimeEnvironment.getApplication().getFilesDir(), "download/app.apk").length());
        } finally {
            server.shutdown();
        }
    }
}
