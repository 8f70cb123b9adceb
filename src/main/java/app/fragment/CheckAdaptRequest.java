package app.fragment;

import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import okhttp3.ResponseBody;
import retrofit.CheckAdaptApi;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckAdaptRequest {
    private static final String TAG = "Request_" + CheckAdaptRequest.class.getSimpleName();

    private final Pipe<String, String> listener;

    public CheckAdaptRequest(Pipe<String, String> listener) {
        this.listener = listener;
    }

    public void requestCheckAdapt() {
        // This uses the retrofit instance from getSyncRetrofit, not getRetrofit, and enqueues the
        // call the same way as the other requests.
        CheckAdaptApi.CheckAdaptServer server = RetrofitProvider.getSyncRetrofit().create(CheckAdaptApi.CheckAdaptServer.class);
        Call<okhttp3.ResponseBody> call = server.CheckAdapt("http://service.example/api_device_v1/chksync/",
                new CheckAdaptApi.CheckAdaptApiRequest(UserConfigStore.getUeid(), DeviceInfo.getOsName()));
        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (response.isSuccessful()) {
                    okhttp3.ResponseBody body = response.body();
                    String result;
                    try {
                        // With assertions disabled, a null body passes this line and throws on
                        // bytes(), which the catch below turns into a null result.
                        assert body != null;
                        result = new String(body.bytes());
                    } catch (Throwable error) {
                        ZLog.e(TAG, error.toString());
                        result = null;
                    }
                    // TextUtils.isEmpty covers both the null set by the catch and a zero-length
                    // body.
                    if (!TextUtils.isEmpty(result)) {
                        listener.handleInput(result);
                    } else {
                        listener.handleOutput(null);
                    }
                } else {
                    listener.handleOutput(null);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ZLog.e(TAG, t.toString());
                listener.handleOutput(null);
            }
        });
    }

}
