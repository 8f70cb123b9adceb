package app.fragment;

import com.velnetec.platform.log.ZLog;

import retrofit.RegisterApi.RegisterApiRequest;
import retrofit.RegisterApi.RegisterApiResult;
import retrofit.RegisterApi.RegisterServer;
import retrofit.Url;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers the device and stores the ueid the server gives it; the router reads it first.
 */
public class RegisterRequest {
    private static final String TAG = "Request_" + RegisterRequest.class.getSimpleName();
    private final Pipe<Boolean, String> listener;

    public RegisterRequest(Pipe<Boolean, String> listener) {
        this.listener = listener;
    }

    public void register() {
        RegisterServer server = RetrofitProvider.getRetrofit().create(RegisterServer.class);
        server.Register(Url.register, new RegisterApiRequest(DeviceInfo.getAndroidId(), DeviceInfo.getSerialNumber(),
                        DeviceInfo.getModel(), DeviceInfo.getRomName(), DeviceInfo.getOsName(), "1.3.8"))
                .enqueue(new Callback<RegisterApiResult>() {
                    @Override
                    public void onResponse(Call<RegisterApiResult> call, Response<RegisterApiResult> response) {
                        RegisterApiResult result = response.body();
                        if (result != null && result.isSuccess() && result.data != null
                                && UserConfigStore.setUeid(result.data.ueid)) {
                            listener.handleInput(true);
                        } else {
                            listener.handleOutput(response.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<RegisterApiResult> call, Throwable t) {
                        ZLog.e(TAG, t.toString());
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
