package com.velnetec.edu.mate.store;

import android.text.TextUtils;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.velnetec.edu.mate.devices_apps.AppUsageBean;
import com.velnetec.edu.mate.devices_apps.AppUsageStats;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.HttpResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import app.fragment.FileRangeUploader;
import app.fragment.IoUtils;
import app.fragment.JsonUtils;
import app.fragment.TaskExecutor;
import app.fragment.UserConfigStore;

/**
 * Uploads the device's usage records since the last upload (event 1, before the records are
 * queried) as {ueid, logs}, one JSON record a line; replies true when the server took them.
 */
public class UploadStore extends FluxStore {
    private static final String TAG = "UploadStore";

    public static final int ACTION_UPLOAD = 1;

    private static final String UPLOAD_URL = "http://service.example/api_device_v1/uplogs/";
    /** How far back the first upload reaches. */
    private static final long FIRST_UPLOAD_SPAN_MS = TimeUnit.DAYS.toMillis(7);

    public UploadStore(Flux flux) {
        super(flux);
    }

    @Override
    public void handleCallback(final ReplyWrapper reply, Object arg) {
        if (arg instanceof Integer && (Integer) arg == ACTION_UPLOAD) {
            TaskExecutor.getInstance().execute(() -> sendBackResult(reply, upload()));
        }
    }

    private boolean upload() {
        String ueid = UserConfigStore.getUeid();
        if (TextUtils.isEmpty(ueid)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long since = Math.max(UserConfigStore.getLastUpload(), now - FIRST_UPLOAD_SPAN_MS);
        StringBuilder logs = new StringBuilder();
        for (AppUsageBean bean : AppUsageStats.load(null, since, now)) {
            logs.append(logs.length() > 0 ? "\n" : "").append(bean);
        }
        File file = new File(context.getCacheDir(), "uplogs.json");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(JsonUtils.toJson(new UploadRequest(ueid, logs.toString())).getBytes(StandardCharsets.UTF_8));
            out.close();
            HttpResult result = new FileRangeUploader(context, UPLOAD_URL, null, file, null).upload();
            UploadResult answer = result == null || !result.isSuccessful() ? null
                    : JsonUtils.fromJson(result.getBody(), UploadResult.class);
            if (answer == null || answer.errno != 1) {
                ZLog.e(TAG, "upload refused: " + (result == null ? null : result.getCode()));
                return false;
            }
            UserConfigStore.setLastUpload(TimeUnit.MILLISECONDS.toSeconds(now));
            return true;
        } catch (Exception e) {
            ZLog.e(TAG, "upload failed: " + e);
            return false;
        } finally {
            IoUtils.closeQuietly(out);
            file.delete();
        }
    }

    private static class UploadRequest {
        final String ueid;
        final String logs;

        UploadRequest(String ueid, String logs) {
            this.ueid = ueid;
            this.logs = logs;
        }
    }

    private static class UploadResult {
        int errno;
    }
}
