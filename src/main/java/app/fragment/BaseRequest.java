/*
 * Shared parsing for requests that receive a raw body: it decodes the JSON and, when the server
 * included data, stores it and broadcasts a config event.
 */
package app.fragment;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.platform.log.ZLog;

import okhttp3.ResponseBody;
import retrofit.CheckUpdateResult;

abstract class BaseRequest {
    private static final String TAG = "Request_BaseRequest";

    /**
     * Returns null instead of throwing on any error. This covers unreadable bytes, bad JSON, or a
     * null body or parse result, whose dereference lands in the catch. Callers must accept a null
     * result.
     */
    CheckUpdateResult parseResult(ResponseBody responseBody) {
        try {
            String configStr = new String(responseBody.bytes());
            CheckUpdateResult result = JsonUtils.fromJson(configStr,
                    CheckUpdateResult.class);
            if (result.data != null) {
                //配置信息有更新
                ZLog.c(TAG, configStr);
                // The whole raw JSON string is persisted, not just the data field, so readers of
                // the stored config get the same text the server sent.
                UserConfigStore.setServerConfig(configStr);
                //发送服务端配置更新事件
                Flux.handleEvent(ClientConfigStore.class, Integer.valueOf(2));
            }
            return result;
        } catch (Throwable error) {
            ZLog.e(TAG, error.toString());
            error.printStackTrace();
        }
        return null;
    }
}
