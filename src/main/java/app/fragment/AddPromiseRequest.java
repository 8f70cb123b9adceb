package app.fragment;

import java.util.List;

import retrofit.AddPromiseApi.AddPromiseApiRequest;
import retrofit.AddPromiseApi.AddPromiseApiResult;
import retrofit.AddPromiseApi.AddPromiseServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddPromiseRequest {
    private static final String TAG = "Request_" + AddPromiseRequest.class.getSimpleName();
    private final Pipe<String, String> listener;

    public AddPromiseRequest(Pipe<String, String> listener) {
        this.listener = listener;
    }

    public void requestAddPromise(List<String> kid, List<String> seq, String cmt) {
        AddPromiseServer server = RetrofitProvider.getRetrofit().create(AddPromiseServer.class);

        String url = null;
        String ueid = null;
        String uid = null;

        // Exactly one of ueid and uid ends up non-null, matching the endpoint chosen here.
        if (RoleStore.isParent()) {
            url = "http://service.example/api_parent_v2/addPromise/";
            uid = RoleStore.getUid();
        } else {
            url = "http://service.example/api_device_v1/addPromise/";
            ueid = UserConfigStore.getUeid();
        }

        Call<AddPromiseApiResult> call = server.addPromise(url,
                new AddPromiseApiRequest(ueid, uid, kid, seq, cmt));
        call.enqueue(new Callback<AddPromiseApiResult>() {

            @Override
            public void onResponse(Call<AddPromiseApiResult> call, Response<AddPromiseApiResult> response) {
                AddPromiseApiResult result = response.body();
                // The result body itself is discarded, and callers can only tell success from
                // failure.
                if (result != null && result.isSuccess()) {
                    listener.handleInput("");
                } else {
                    listener.handleOutput("");
                }
            }

            @Override
            public void onFailure(Call<AddPromiseApiResult> call, Throwable t) {
                listener.handleOutput(t.toString());
            }
        });
    }


    public static void request(Pipe<String, String> listener, List<String> kid, List<String> seq, String cmt) {
        AddPromiseRequest request = new AddPromiseRequest(listener);
        request.requestAddPromise(kid, seq, cmt);
    }
}
