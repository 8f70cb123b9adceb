/*
 * Publishes the cached server config through CheckUpdateStore, where the other control stores pick
 * it up. It publishes on prepare and on ACTION_REFRESH_CONFIG. getArgs parses the stored JSON,
 * dispatches it, saves the child name, parent phone and menu-limit flag, and wipes local app marks
 * and provider data when the server reports unbound while the local flag is still bound.
 * ACTION_SEND_RESULT fetches a fresh config from the network and answers the caller with 0 on
 * success. A BaseStore notification starts a preloaded-app request.
 */
package com.velnetec.edu.mate.store;

import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.FluxStore;
import com.gardatia.emm.framework.flux.ReplyWrapper;
import com.gardatia.emm.framework.flux.Store;
import com.velnetec.edu.mate.provider.EduClientProvider;
import com.velnetec.platform.log.ZLog;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.CheckUpdateResult;

import app.fragment.AppMarkStore;
import app.fragment.BaseStore;
import app.fragment.CheckUpdateRequest;
import app.fragment.CheckUpdateStore;
import app.fragment.DeviceInfo;
import app.fragment.JsonUtils;
import app.fragment.Pipe;
import app.fragment.PreloadedRequest;
import app.fragment.UserConfigStore;

public class ClientConfigStore extends FluxStore {

    public static final int ACTION_SEND_RESULT = 1;
    public static final int ACTION_REFRESH_CONFIG = 2;
    public static final int ACTION_FLUSH_LOG = 3;

    private static final String TAG = "ClientConfigStore";

    private AtomicBoolean configLoading = new AtomicBoolean(false);

    public ClientConfigStore(Flux fluxManager) {
        super(fluxManager);
        // Registered in the constructor, so BaseStore notifications reach update from the moment
        // the store exists.
        dispatcher.registerStore(BaseStore.class, this);
    }

    @Override
    protected void onPrepare(boolean inited) {
        super.onPrepare(inited);
        ZLog.e(TAG, "onPrepared");
        // Cached config is dispatched as soon as the store is prepared, before any network
        // refresh.
        getArgs();
    }

    @Override
    public void handleCallback2(ReplyWrapper reply, Object data, int what) {
        if (data instanceof Integer) {
            switch ((Integer) data) {
                case ACTION_SEND_RESULT:
                    requestConfig(reply);
                    break;
                case ACTION_REFRESH_CONFIG:
                    getArgs();
                    break;
                case ACTION_FLUSH_LOG:
                    ZLog.appenderFlush(true);
                    break;
            }
        }
    }

    private void requestConfig(ReplyWrapper reply) {
        // When not bound, no request is made and the reply is never sent.
        if (!UserConfigStore.isServerBind()) return;
        configLoading.set(true);
        CheckUpdateRequest request = new CheckUpdateRequest(new Pipe<CheckUpdateResult, Void>() {
            @Override
            public void handleInput(CheckUpdateResult result) {
                configLoading.set(false);
                // Only a result with status 0 answers the caller; a null result, another status or
                // the output path leave the reply unsent.
                if (result != null && result.data != null && result.data.status == 0) {
                    if (reply != null) {
                        sendBackResult(reply, 0);
                    }
                }
            }

            @Override
            public void handleOutput(Void aVoid) {
                configLoading.set(false);
            }
        });
        request.requestCheckUpdate();
    }


    @Override
    public void update(Store store, Object data) {
        if (store instanceof BaseStore) {
            PreloadedRequest.preload();
        }
    }

    private void getArgs() {
        CheckUpdateResult d = JsonUtils.fromJson(UserConfigStore.getServerConfig(), CheckUpdateResult.class);
        // Unparsable or missing JSON, or a result without data, dispatches nothing and clears
        // nothing.
        if (d == null) return;
        if (d.data != null) {
            ZLog.c(TAG, "sendActionConfig");
            // Sent before saving, so stores listening to CheckUpdateStore get the config even if
            // saving affects nothing they read.
            dispatcher.sendAction(CheckUpdateStore.class, d);
            saveConfig(d);

            // 服务端已解除绑定：清除本地应用标记和本地数据
            if (!d.data.isBind() && UserConfigStore.isServerBind()) {
                AppMarkStore.clearAppMarks();
                DeviceInfo.getContext().getContentResolver().delete(
                        EduClientProvider.CONTENT_URI,
                        null,
                        null);
            }
        }
    }

    private void saveConfig(CheckUpdateResult result) {
        // Copies only these three fields into local storage; the rest of the config lives in the
        // dispatched result.
        UserConfigStore.setKidName(result.data.kidName);
        UserConfigStore.setParentTel(result.data.parentTel);
        AppMarkStore.setLimitMenu(result.data.isLimitMenu());
    }
}
