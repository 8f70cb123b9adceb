package com.velnetec.edu.mate.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.velnetec.platform.log.ZLog;
import com.velnetec.platform.network.download.DownloadManager;

import app.fragment.DeviceInfo;
import retrofit.CheckVerApi;

/**
 * The upgrade download: downloads the CheckVerData's downUrl through DownloadManager and reports
 * the progress (Integer percent), then 1 on success or 0 on failure.
 */
public class DownloadStore extends FluxStore {
    private static final String TAG = "DownloadStore";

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
                reply.reply(DownloadManager.ACTION_DOWNLOAD_SUCCEED.equals(action) ? 1 : 0);
            }
        }, filter);
        id[0] = manager.enqueue(new DownloadManager.DownloadRequest(((CheckVerApi.CheckVerData) data).downUrl));
    }
}
