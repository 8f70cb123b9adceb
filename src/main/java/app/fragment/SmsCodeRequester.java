package app.fragment;

import retrofit.parent.SmsCodeApi.SmsCodeApiRequest;
import retrofit.parent.SmsCodeApi.SmsCodeApiResult;
import retrofit.parent.SmsCodeApi.SmsCodeServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Asks the server to send a login code by SMS to the parent's phone.
 */
public class SmsCodeRequester {
    private static final String TAG = "Request_" + SmsCodeRequester.class.getSimpleName();

    public static void requestSmsCodeWithCallback(final Pipe<String, String> listener, String phone) {
        RetrofitProvider.getRetrofit().create(SmsCodeServer.class)
                .SmsCode(UrlParent.sms, new SmsCodeApiRequest(phone))
                .enqueue(new Callback<SmsCodeApiResult>() {
                    @Override
                    public void onResponse(Call<SmsCodeApiResult> call, Response<SmsCodeApiResult> response) {
                        SmsCodeApiResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            listener.handleInput("");
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<SmsCodeApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
