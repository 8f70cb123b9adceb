/*
 * Fetches one promise by seq and passes its PromiseResultData to a Pipe. A parent sends only its
 * uid to the parent endpoint, and a device sends only its ueid to Url.dspPromise. The identity
 * field that does not apply is explicitly null. A refused or empty result calls handleOutput with
 * an empty string, and a transport failure passes the exception text.
 */
package app.fragment;

import retrofit.DspPromiseApi.DspPromiseApiRequest;
import retrofit.DspPromiseApi.DspPromiseApiResult;
import retrofit.DspPromiseApi.DspPromiseServer;
import retrofit.ListPromiseApi.PromiseResultData;
import retrofit.Url;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DspPromiseRequest {
    private static final String TAG = "Request_" + DspPromiseRequest.class.getSimpleName();
    private final Pipe<PromiseResultData, String> listener;

    public DspPromiseRequest(Pipe<PromiseResultData, String> listener) {
        this.listener = listener;
    }

    public void requestDspPromise(String seq) {
        DspPromiseServer server = RetrofitProvider.getRetrofit().create(DspPromiseServer.class);
        Call<DspPromiseApiResult> call;
        // The role decides both the URL and which constructor argument is null, so the two must
        // change together.
        if (RoleStore.isParent()) {
            call = server.DspPromise("http://service.example/api_parent_v2/dspPromise/",
                                     new DspPromiseApiRequest(null, RoleStore.getUid(), seq));
        } else {
            call = server.DspPromise(Url.dspPromise,
                                     new DspPromiseApiRequest(UserConfigStore.getUeid(), null, seq));
        }
        call.enqueue(new Callback<DspPromiseApiResult>() {

            @Override
            public void onResponse(Call<DspPromiseApiResult> call, Response<DspPromiseApiResult> response) {
                DspPromiseApiResult result = response.body();
                if (result != null && result.isSuccess()) {
                    // isSuccess is checked but data is not, so handleInput may receive a null
                    // PromiseResultData on a successful reply.
                    listener.handleInput(result.data);
                } else {
                    listener.handleOutput("");
                }
            }

            @Override
            public void onFailure(Call<DspPromiseApiResult> call, Throwable t) {
                listener.handleOutput(t.toString());
            }
        });
    }

    public static void request(Pipe<PromiseResultData, String> listener, String seq) {
        DspPromiseRequest request = new DspPromiseRequest(listener);
        request.requestDspPromise(seq);
    }
}
