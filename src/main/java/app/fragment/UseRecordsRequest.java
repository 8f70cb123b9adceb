package app.fragment;

import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;
import retrofit.UseRecordsApi.UseRecordsApiRequest;
import retrofit.UseRecordsApi.UseRecordsServer;
import retrofit.Url;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fetches one day's usage records and hands on the answer's JSON text; cancel() drops the pending
 * query so its answer reaches no one.
 */
public class UseRecordsRequest {
    private static final String TAG = "Request_" + UseRecordsRequest.class.getSimpleName();
    private final Pipe<String, String> listener;
    private Call<ResponseBody> pending;

    public UseRecordsRequest(Pipe<String, String> listener) {
        this.listener = listener;
    }

    public void queryUseRecords(long dayMillis) {
        cancel();
        UseRecordsServer server = RetrofitProvider.getRetrofit().create(UseRecordsServer.class);
        long ts = TimeUnit.MILLISECONDS.toSeconds(dayMillis);
        if (RoleStore.isParent()) {
            pending = server.UseRecords(UrlParent.qryday, new UseRecordsApiRequest(null, RoleStore.getUid(), ts));
        } else {
            pending = server.UseRecords(Url.qryday, new UseRecordsApiRequest(UserConfigStore.getUeid(), null, ts));
        }
        pending.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (call.isCanceled()) {
                    return;
                }
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null) {
                        listener.handleInput(body.string());
                        return;
                    }
                } catch (Throwable error) {
                    listener.handleOutput(error.toString());
                    return;
                }
                listener.handleOutput(response.toString());
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!call.isCanceled()) {
                    listener.handleOutput(t.toString());
                }
            }
        });
    }

    public void cancel() {
        if (pending != null) {
            pending.cancel();
            pending = null;
        }
    }
}
