package app.fragment;

import retrofit.ReportActApi.ReportActApiRequest;
import retrofit.ReportActApi.ReportActApiResult;
import retrofit.ReportActApi.ReportActServer;
import retrofit.Url;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reports a user action and its value to the server; the pipe, when given, hears how it went.
 */
public class ReportActRequest {
    private static final String TAG = "Request_" + ReportActRequest.class.getSimpleName();

    public static void reportAct(String act, String val, Pipe<Void, Void> listener) {
        reportAct2(act, val, listener);
    }

    public static void reportAct2(String act, String val, final Pipe<Void, Void> listener) {
        RetrofitProvider.getRetrofit().create(ReportActServer.class)
                .ReportAct(Url.report, new ReportActApiRequest(UserConfigStore.getUeid(), act, val))
                .enqueue(new Callback<ReportActApiResult>() {
                    @Override
                    public void onResponse(Call<ReportActApiResult> call, Response<ReportActApiResult> response) {
                        ReportActApiResult result = response.body();
                        if (listener == null) {
                            return;
                        }
                        if (result != null && result.isSuccess()) {
                            listener.handleInput(null);
                        } else {
                            listener.handleOutput(null);
                        }
                    }

                    @Override
                    public void onFailure(Call<ReportActApiResult> call, Throwable t) {
                        if (listener != null) {
                            listener.handleOutput(null);
                        }
                    }
                });
    }

    public static void reportDeviceInfo() {
        reportAct2("devinfo", DeviceInfo.getModel(), null);
    }
}
