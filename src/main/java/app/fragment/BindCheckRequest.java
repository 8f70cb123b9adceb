package app.fragment;

import com.gardatia.cloudphone.R;
import com.velnetec.platform.log.ZLog;

import retrofit.BindCheckApi;
import retrofit.BindCheckApi.BindCheckResult;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BindCheckRequest {
    private static final String TAG = "Request_" + BindCheckRequest.class.getSimpleName();
    private final Pipe<BindCheckResult, String> listener;

    public BindCheckRequest(Pipe<BindCheckResult, String> listener) {
        this.listener = listener;
    }

    public void requestBindCheck() {
        BindCheckApi.BindCheckServer server = RetrofitProvider.getRetrofit().create(BindCheckApi.BindCheckServer.class);
        Call<BindCheckApi.BindCheckResult> call =
                server.BindCheck("http://service.example/api_device_v1/chkbind/",
                        new BindCheckApi.BindCheckRequest(UserConfigStore.getUeid()));
        call.enqueue(new Callback<BindCheckApi.BindCheckResult>() {
            @Override
            public void onResponse(Call<BindCheckResult> call, Response<BindCheckResult> response) {
                // A non-2xx response is turned into a null result, so the listener's handleInput
                // must cope with null rather than expect a failure call.
                BindCheckResult result = response.isSuccessful()?response.body():null;
                listener.handleInput(result);
                ZLog.e(TAG,response.toString());
            }

            @Override
            public void onFailure(Call<BindCheckResult> call, Throwable t) {
                // The toast is shown from the callback thread Retrofit uses, before the listener
                // is told.
                ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.net_error_toast);
                listener.handleOutput(null);
                ZLog.e(TAG, t.toString());
            }
        });
    }
}
