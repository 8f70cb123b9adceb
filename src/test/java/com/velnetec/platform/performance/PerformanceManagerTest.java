package com.velnetec.platform.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velnetec.platform.performance.internal.ApmProvider;
import com.velnetec.platform.performance.internal.LogPerformanceListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PerformanceManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void httpCallThroughInstalledInterceptorLeavesNetRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("world!"));
        server.start();
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            new PerformanceManager.Builder(context, Runnable::run).build().installInterceptor(builder);
            Request request = new Request.Builder().url(server.url("/ping"))
                    .post(RequestBody.create(MediaType.parse("text/plain"), "hello")).build();
            try (Response response = builder.build().newCall(request).execute()) {
                assertEquals("world!", response.body().string());
            }
        } finally {
            server.shutdown();
        }
        Uri net = Uri.parse(ApmProvider.CONTENT_SCHEME + ApmProvider.getAuthority(context) + "/" + ApmProvider.NET_PATH);
        try (Cursor cursor = context.getContentResolver().query(net, new String[]{"url", "type", "count"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0).endsWith("/ping"));
            assertEquals(0, cursor.getInt(1));
            // request body plus response body bytes
            assertEquals(11, cursor.getLong(2));
        }
    }

    @Test
    public void uncaughtExceptionIsWrittenAndReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File crashDir = tmp.newFolder("crash");
        final String[] tag = new String[2];
        PerformanceManager manager = new PerformanceManager.Builder(context, Runnable::run)
                .setCrashDir(crashDir)
                .setReporter(new LogPerformanceListener() {
                    @Override
                    public void recordTag(String file, String stacktrace) {
                        tag[0] = file;
                        tag[1] = stacktrace;
                    }
                }).build();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        manager.startCrashMonitor();
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            thread.join();
        } finally {
            manager.stopCrashMonitor();
        }
        assertEquals(before, Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(tag[0]);
        File file = new File(tag[0]);
        assertEquals(crashDir, file.getParentFile());
        // PerformanceReporter counts crash files by the yyyyMMddHHmmss stamp at the start of the name
        assertTrue(file.getName().matches("\\d{14}_.*"));
        assertTrue(tag[1].contains("boom"));
    }
}
