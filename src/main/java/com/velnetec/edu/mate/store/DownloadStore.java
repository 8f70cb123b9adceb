package com.velnetec.edu.mate.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.download.DownloadManager;

import java.io.File;

import app.fragment.DeviceInfo;
import retrofit.CheckVerApi;

/**
 * The upgrade download: downloads the CheckVerData's downUrl through DownloadManager and reports
 * the progress (Integer percent), then 1 on success or 0 on failure; a downloaded APK is opened
 * for install through the install FileProvider.
 */
public class DownloadStore extends FluxStore {
    private static final String TAG = "DownloadStore";
    private static final String INSTALL_AUTHORITY = "com.gardatia.cloudphone.install.provider";
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    public DownloadStore(Flux flux) {
        super(flux);
    }

    @Override
    public void handleCallback(final ReplyWrapper reply, Object data) {
        final DownloadManager manager = DownloadManager.getInstance(DeviceInfo.getContext());
        final long[] id = {-1};
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_CHANGE);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_SUCCEED);
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_FAILURE);
        manager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) != id[0]) {
                    return;
                }
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_CHANGE.equals(action)) {
                    reply.replyProgress(intent.getIntExtra(DownloadManager.EXTRA_PROGRESS, 0));
                    return;
                }
                manager.unregisterReceiver(this);
                ZLog.c(TAG, action + " " + id[0]);
                boolean succeed = DownloadManager.ACTION_DOWNLOAD_SUCCEED.equals(action);
                reply.reply(succeed ? 1 : 0);
                if (succeed) {
                    install(manager, id[0]);
                }
            }
        }, filter);
        id[0] = manager.enqueue(new DownloadManager.DownloadRequest(((CheckVerApi.CheckVerData) data).downUrl));
    }

    private static void install(DownloadManager manager, long id) {
        File apk;
        try (Cursor cursor = manager.query(new DownloadManager.DownloadQuery().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            apk = new File(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
        }
        Context context = DeviceInfo.getContext();
        Uri uri = FileProvider.getUriForFile(context, INSTALL_AUTHORITY, apk);
        context.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
