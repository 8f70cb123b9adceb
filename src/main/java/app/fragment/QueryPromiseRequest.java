package app.fragment;

import retrofit.QueryPromiseApi.QueryPromiseApiRequest;
import retrofit.QueryPromiseApi.QueryPromiseApiResult;
import retrofit.QueryPromiseApi.QueryPromiseData;
import retrofit.QueryPromiseApi.QueryPromiseServer;
import retrofit.Url;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QueryPromiseRequest {
    private static final String TAG = "Request_" + QueryPromiseRequest.class.getSimpleName();

    /**
     * type names the count asked for, "star" for the stars this side has received.
     */
    public static void queryPromise(final Pipe<QueryPromiseData, String> listener, String type) {
        QueryPromiseServer server = RetrofitProvider.getRetrofit().create(QueryPromiseServer.class);
        Call<QueryPromiseApiResult> call;
        if (RoleStore.isParent()) {
            call = server.QueryPromise(UrlParent.qryPromise, new QueryPromiseApiRequest(null, RoleStore.getUid(), type));
        } else {
            call = server.QueryPromise(Url.qryPromise, new QueryPromiseApiRequest(UserConfigStore.getUeid(), null, type));
        }
        call.enqueue(new Callback<QueryPromiseApiResult>() {
            @Override
            public void onResponse(Call<QueryPromiseApiResult> call, Response<QueryPromiseApiResult> response) {
                QueryPromiseApiResult result = response.body();
                if (result != null && result.isSuccess() && result.data != null) {
                    listener.handleInput(result.data);
                } else {
                    listener.handleOutput("");
                }
            }

            @Override
            public void onFailure(Call<QueryPromiseApiResult> call, Throwable t) {
                listener.handleOutput(t.toString());
            }
        });
    }
}
