package app.fragment;

import java.util.List;

import retrofit.AppMetaApi.AppMetaApiRequest;
import retrofit.AppMetaApi.AppMetaApiResult;
import retrofit.AppMetaApi.AppMetaData;
import retrofit.AppMetaApi.AppMetaServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppMetaRequest {
    private static final String TAG = "Request_" + "AppMetaRequest";
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    private final Pipe<List<AppMetaData>, String> listener;

    public AppMetaRequest(Pipe<List<AppMetaData>, String> listener) {
        this.listener = listener;
    }

    public void requestAppMeta(List<String> name) {
        RetrofitProvider.getRetrofit().create(AppMetaServer.class)
                .AppMeta("http://service.example/api_device_v1/appmeta/",
                        new AppMetaApiRequest(UserConfigStore.getUeid(), name))
                .enqueue(new Callback<AppMetaApiResult>() {
                    @Override
                    public void onResponse(Call<AppMetaApiResult> call, Response<AppMetaApiResult> response) {
                        AppMetaApiResult result = response.body();
                        // An empty or missing data list is treated like a failed lookup, so
                        // handleInput never receives an empty list. For example, a body whose data
                        // is [] calls handleOutput with an empty string.
                        if (result != null && result.data != null && !result.data.isEmpty()) {
                            listener.handleInput(result.data);
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<AppMetaApiResult> call, Throwable t) {
                        // A transport failure is distinguishable from an empty answer only by the
                        // non-empty exception text passed here.
                        listener.handleOutput(t.toString());
                    }
                });
    }

    public static void request(Pipe<List<AppMetaData>, String> listener, List<String> name) {
        AppMetaRequest request = new AppMetaRequest(listener);
        request.requestAppMeta(name);
    }

}
