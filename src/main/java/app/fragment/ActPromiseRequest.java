/*
 * Sends one promise action, selected by seq and carrying comment cmt, to the server and reports
 * the outcome through a Pipe. The caller's role picks both the endpoint and the identity field: a
 * parent sends its uid, and a device sends its ueid. The other identity field is left null. A
 * successful result goes to handleInput. A refusal or an empty body goes to handleOutput with an
 * empty string, while a transport failure passes the exception text instead.
 */
package app.fragment;

import retrofit.ActPromiseApi.ActPromiseApiRequest;
import retrofit.ActPromiseApi.ActPromiseApiResult;
import retrofit.ActPromiseApi.ActPromiseServer;
import retrofit.Url;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActPromiseRequest {
    private static final String TAG = "Request_" + ActPromiseRequest.class.getSimpleName();
    private final Pipe<ActPromiseApiResult, String> listener;

    public ActPromiseRequest(Pipe<ActPromiseApiResult, String> listener) {
        this.listener = listener;
    }

    public void requestActPromise(String seq, String cmt) {
        ActPromiseServer server = RetrofitProvider.getRetrofit().create(ActPromiseServer.class);
        String url = null;
        String ueid = null;
        String uid = null;
        // The role is read on every call, so switching role between calls changes the endpoint
        // without rebuilding this object.
        if (RoleStore.isParent()) {
            url = "http://service.example/api_parent_v2/actPromise/";
            uid = RoleStore.getUid();
        } else {
            url = Url.actPromise;
            ueid = UserConfigStore.getUeid();
        }
        Call<ActPromiseApiResult> call = server.ActPromise(url,
                new ActPromiseApiRequest(ueid, uid, seq, cmt));
        call.enqueue(new Callback<ActPromiseApiResult>() {

            @Override
            public void onResponse(Call<ActPromiseApiResult> call, Response<ActPromiseApiResult> response) {
                ActPromiseApiResult result = response.body();
                // Retrofit returns a null body for non-2xx responses, so HTTP errors take this
                // branch just like a result whose isSuccess is false.
                if (result != null && result.isSuccess()) {
                    listener.handleInput(result);
                } else {
                    listener.handleOutput("");
                }
            }

            @Override
            public void onFailure(Call<ActPromiseApiResult> call, Throwable t) {
                listener.handleOutput(t.toString());
            }
        });
    }


    public static void request(Pipe<ActPromiseApiResult, String> listener, String seq, String cmt) {
        ActPromiseRequest request = new ActPromiseRequest(listener);
        request.requestActPromise(seq, cmt);
    }
}
