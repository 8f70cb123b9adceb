package com.velnetec.platform.network.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private DownloadManager manager;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server.start();
        dir = tmp.newFolder("downloads");
        DownloadManager.instance = null;
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
        DownloadManager.setExecutor(Runnable::run);
        DownloadManager.setFileResolver(new FileResolver() {
            @Override
            public void prepareDatabase(SQLiteDatabase db) {
            }

            @Override
            public File resolveFile(File cacheDirectory, String name) {
                return new File(dir, "r_" + name);
            }
        });
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_SUCCEED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_FAILURE);
        manager.registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        manager.unregisterReceiver(receiver);
        server.shutdown();
        // The statics set above outlive the test: the app's own downloads go where it puts them.
        DownloadManager.setFileResolver(null);
        DownloadManager.setExecutor(null);
        DownloadManager.instance = null;
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void enqueuedUrlIsWrittenWhereResolverSaysAndShownInQuery() throws Exception {
        server.enqueue(new MockResponse().setBody("0123456789"));
        long id = manager.enqueue(new DownloadManager.DownloadRequest(server.url("/files/app.apk").toString()));

        File file = new File(dir, "r_app.apk");
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setFilterById(id))) {
            assertTrue(cursor.moveToFirst());
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
            assertEquals(10, cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_SO_FAR)));
            assertEquals(file.getAbsolutePath(), cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
            assertEquals("781e5e245d69b566979b86e28d23f2c7", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_FILE_MD5)));
        }
        List<String> actions = actions();
        assertEquals(1, actions.size());
        assertEquals(DownloadManager.ACTION_DOWNLOAD_SUCCEED, actions.get(0));
        assertEquals(id, broadcasts.get(0).getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1));

        // Keys repeated or null: one row each, the bind arguments counted without them.
        MatrixCursor keys = new MatrixCursor(new String[]{"download_id"});
        keys.addRow(new Object[]{id});
        keys.addRow(new Object[]{id});
        keys.addRow(new Object[]{null});
        try (Cursor rows = new DownloadRowCursor(RuntimeEnvironment.getApplication(), keys, "download_id")) {
            int status = rows.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int bytes = rows.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_SO_FAR);
            assertTrue(rows.moveToNext());
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, rows.getInt(status));
            assertEquals(10, rows.getLong(bytes));
            assertTrue(rows.moveToNext());
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, rows.getInt(status));
            assertTrue(rows.moveToNext());
            assertEquals(DownloadManager.STATUS_PENDING, rows.getInt(status));
        }
    }

    @Test
    public void httpErrorFailsWithItsCodeAndStatusFiltersSelect() {
        server.enqueue(new MockResponse().setResponseCode(404));
        long id = manager.enqueue(new DownloadManager.DownloadRequest(server.url("/missing.bin").toString()));

        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setFilterById(id)
                .setFilterByStatus(DownloadManager.STATUS_FAILED))) {
            assertTrue(cursor.moveToFirst());
            assertEquals(404, cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
        }
        assertEquals(DownloadManager.ACTION_DOWNLOAD_FAILURE, actions().get(0));
    }

    @Test
    public void pausedDownloadResumesFromItsBytesAndRemoveDeletesIt() throws Exception {
        List<Runnable> queued = new ArrayList<>();
        DownloadManager.setExecutor(queued::add);
        File file = new File(dir, "r_big.bin");
        long id = manager.enqueue(new DownloadManager.DownloadRequest(server.url("/big.bin").toString()));
        manager.pause(id);
        queued.remove(0).run();
        assertEquals(DownloadManager.STATUS_PAUSED, manager.queryStatus(id));
        assertEquals(0, server.getRequestCount());

        Files.write(file.toPath(), "0123".getBytes(StandardCharsets.UTF_8));
        server.enqueue(new MockResponse().setResponseCode(206).setBody("456789"));
        manager.resume(id);
        queued.remove(0).run();
        assertEquals("bytes=4-", server.takeRequest().getHeader("Range"));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, manager.queryStatus(id));

        assertEquals(1, manager.remove(id));
        assertFalse(file.exists());
        assertEquals(DownloadManager.ERROR_NOT_FOUND, manager.queryStatus(id));
    }

    @Test
    public void stoppedDownloadIsFoundByCanceledFilterAndNotByPending() {
        List<Runnable> queued = new ArrayList<>();
        DownloadManager.setExecutor(queued::add);
        long id = manager.enqueue(new DownloadManager.DownloadRequest(server.url("/big.bin").toString()));
        manager.stop(id);
        queued.remove(0).run();

        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setFilterById(id)
                .setFilterByStatus(DownloadManager.STATUS_CANCELED))) {
            assertTrue(cursor.moveToFirst());
            assertEquals(DownloadManager.STATUS_CANCELED, cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
        }
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setFilterById(id)
                .setFilterByStatus(DownloadManager.STATUS_PENDING))) {
            assertFalse(cursor.moveToFirst());
        }
        assertEquals(0, server.getRequestCount());
    }
}
