package app.fragment;

import java.util.List;

import retrofit.ListPromiseApi.ListPromiseApiRequest;
import retrofit.ListPromiseApi.ListPromiseApiResult;
import retrofit.ListPromiseApi.ListPromiseServer;
import retrofit.ListPromiseApi.PromiseResultData;
import retrofit.Url;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListPromiseRequest {
    private static final String TAG = "Request_" + ListPromiseRequest.class.getSimpleName();

    public static void listPromise(final Pipe<List<PromiseResultData>, String> listener) {
        ListPromiseServer server = RetrofitProvider.getRetrofit().create(ListPromiseServer.class);
        Call<ListPromiseApiResult> call;
        if (RoleStore.isParent()) {
            call = server.ListPromise(UrlParent.lstPromise, new ListPromiseApiRequest(null, RoleStore.getUid()));
        } else {
            call = server.ListPromise(Url.lstPromise, new ListPromiseApiRequest(UserConfigStore.getUeid(), null));
        }
        call.enqueue(new Callback<ListPromiseApiResult>() {
            @Override
            public void onResponse(Call<ListPromiseApiResult> call, Response<ListPromiseApiResult> response) {
                ListPromiseApiResult result = response.body();
                if (result != null && result.isSuccess()) {
                    listener.handleInput(result.data);
                } else {
                    listener.handleOutput("");
                }
            }

            @Override
            public void onFailure(Call<ListPromiseApiResult> call, Throwable t) {
                listener.handleOutput(t.toString());
            }
        });
    }
}
