package app.fragment;

import com.velnetec.platform.log.ZLog;

import retrofit.PreloadedApi.PreloadedApiRequest;
import retrofit.PreloadedApi.PreloadedResult;
import retrofit.PreloadedApi.PreloadedServer;
import retrofit.Url;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches the device's preloaded packages and keeps them where AppControlStore reads them.
 */
public class PreloadedRequest {
    private static final String TAG = "Request_" + PreloadedRequest.class.getSimpleName();

    public static void preload() {
        RetrofitProvider.getSyncRetrofit().create(PreloadedServer.class)
                .Preloaded(Url.preload, new PreloadedApiRequest(UserConfigStore.getUeid(), DeviceInfo.getRomName()))
                .enqueue(new Callback<PreloadedResult>() {
                    @Override
                    public void onResponse(Call<PreloadedResult> call, Response<PreloadedResult> response) {
                        PreloadedResult result = response.body();
                        if (result != null && result.isSuccess() && result.preloadedApp != null) {
                            AppMarkStore.setPreloadedApp(JsonUtils.toJson(result));
                        }
                    }

                    @Override
                    public void onFailure(Call<PreloadedResult> call, Throwable t) {
                        ZLog.e(TAG, t.toString());
                    }
                });
    }
}
