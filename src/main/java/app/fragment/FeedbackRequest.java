/*
 * Submits a user feedback message for this device's ueid. Before building the request it flushes
 * the log appender and posts an event on the ClientConfigStore channel. The Pipe receives the
 * result only when the HTTP status is 2xx and the body reports success. Every other outcome calls
 * handleOutput with null, and the response or exception is logged.
 */
package app.fragment;

import com.gardatia.emm.framework.flux.Flux;
import com.velnetec.edu.mate.store.ClientConfigStore;
import com.velnetec.platform.log.ZLog;

import retrofit.FeedbackApi;
import retrofit.FeedbackApi.FeedbackApiRequest;
import retrofit.FeedbackApi.FeedbackResult;
import retrofit.FeedbackApi.FeedbackServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedbackRequest {
    private static final String TAG = "Request_FeedbackApiRequest";
    private final Pipe<FeedbackApi.FeedbackResult, String> listener;
    private final int maxLogSize = 500 * 1024 * 1024;

    public FeedbackRequest(Pipe<FeedbackResult, String> tPipe) {
        this.listener = tPipe;
    }

    public void submitFeedback(String msg) {
        FeedbackServer server = RetrofitProvider.getRetrofit().create(FeedbackServer.class);
        //强制日志落地
        ZLog.appenderFlush(true);
        // The event value 3 is posted synchronously through Flux before the network call; its
        // handling lives with ClientConfigStore.
        Flux.handleEvent(ClientConfigStore.class, Integer.valueOf(3));
        StringBuilder builder = new StringBuilder();
        Call<FeedbackResult> call = server.Feedback("http://service.example/api_device_v1/upfeed/",
                new FeedbackApiRequest(UserConfigStore.getUeid(), msg, builder.toString()));
        call.enqueue(new Callback<FeedbackResult>() {
            @Override
            public void onResponse(Call<FeedbackResult> call,
                                   Response<FeedbackResult> response) {
                // Both the HTTP status and the body's own success flag must pass before the result
                // is delivered.
                if (response.isSuccessful()) {
                    FeedbackResult result = response.body();
                    if (result != null && result.isSuccess()) {
                        listener.handleInput(result);
                        return;
                    }
                }

                // This is reached for a non-2xx status, a null body and a body whose isSuccess is
                // false, and all three look the same to the listener.
                listener.handleOutput(null);
                ZLog.e(TAG, response.toString());
            }

            @Override
            public void onFailure(Call<FeedbackResult> call, Throwable t) {
                ZLog.c(TAG, t.toString());
                listener.handleOutput(null);
            }
        });
    }
}
