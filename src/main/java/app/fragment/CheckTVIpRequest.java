package app.fragment;

import android.text.TextUtils;

import retrofit.CheckTVIpApi.CheckTVIpApiRequest;
import retrofit.CheckTVIpApi.CheckTVIpApiResult;
import retrofit.CheckTVIpApi.CheckTVIpServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckTVIpRequest {
    private static final String TAG = "Request_" + CheckTVIpRequest.class.getSimpleName();
    private final Pipe<String, String> listener;

    public CheckTVIpRequest(Pipe<String, String> tPipe) {
        this.listener = tPipe;
    }

    /**
     * pf is passed into the request body unchanged, with no range check here.
     */
    public void requestCheckTVIp(int pf) {
        RetrofitProvider.getRetrofit().create(CheckTVIpServer.class)
                           .checkTVIp("http://service.example/api_device_v1/chkvtip/",
                                   new CheckTVIpApiRequest(UserConfigStore.getUeid(),
                                   DeviceInfo.getOsName(), DeviceInfo.getRomName(), pf))
                           .enqueue(new Callback<CheckTVIpApiResult>() {
                               @Override
                               public void onResponse(Call<CheckTVIpApiResult> call, Response<CheckTVIpApiResult> response) {
                                   // The status code is not checked here. A non-2xx response has a
                                   // null body in Retrofit and so falls to handleOutput(null).
                                   CheckTVIpApiResult result = response.body();
                                   if (result != null && result.data != null && !TextUtils.isEmpty(result.data.vtip)) {
                                       listener.handleInput(result.data.vtip);
                                   } else {
                                       listener.handleOutput(null);
                                   }
                               }

                               @Override
                               public void onFailure(Call<CheckTVIpApiResult> call, Throwable t) {
                                   // A non-null output argument therefore marks a transport
                                   // failure, and null marks an empty or rejected answer.
                                   listener.handleOutput(t.toString());
                               }
                           });
    }

    public static void request(Pipe<String, String> listener, int pf) {
        CheckTVIpRequest request = new CheckTVIpRequest(listener);
        request.requestCheckTVIp(pf);
    }

}
