/*
 * Sends the update check for this device with the version string "1.3.8" and decodes the raw reply
 * through BaseRequest.parseResult, which also persists any returned config. The listener receives
 * the parsed result, or null when the HTTP status is not 2xx or the call fails.
 */
package app.fragment;

import okhttp3.ResponseBody;
import retrofit.CheckUpdateApi;
import retrofit.CheckUpdateResult;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckUpdateRequest extends BaseRequest {
    private Pipe<CheckUpdateResult, Void> listener;

    public CheckUpdateRequest(Pipe<CheckUpdateResult, Void> listener) {
        this.listener = listener;
    }

    public void requestCheckUpdate() {
        CheckUpdateApi.CheckUpdateServer server = RetrofitProvider.getSyncRetrofit().create(CheckUpdateApi.CheckUpdateServer.class);
        Call<ResponseBody> call =
                server.checkSrc("http://service.example/api_device_v1/chkupd/",
                        new CheckUpdateApi.CheckUpdateRequest(UserConfigStore.getUeid(), DeviceInfo.getOsName(), "1.3.8"));
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Returning here keeps parseResult, and its config store side effects, from
                // running on error responses.
                if (!response.isSuccessful()) {
                    listener.handleOutput(null);
                    return;
                }

                ResponseBody body = response.body();
                // parseResult can return null, so handleInput may receive null after a 2xx
                // response whose body was missing or could not be parsed.
                CheckUpdateResult result = parseResult(body);
                listener.handleInput(result);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.handleOutput(null);
            }
        });
    }


}
