package app.fragment;

import retrofit.parent.QueryKidApi.QueryKidApiRequest;
import retrofit.parent.QueryKidApi.QueryKidApiResult;
import retrofit.parent.QueryKidApi.QueryKidServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Reads the parent's current kid and keeps its name, head image, daily hours and device model where
 * the screens read them.
 */
public class QueryKidRequest {
    private static final String TAG = "Request_" + QueryKidRequest.class.getSimpleName();

    public static void queryKid(final Pipe<String, String> listener) {
        RetrofitProvider.getRetrofit().create(QueryKidServer.class)
                .QueryKid(UrlParent.qrykid, new QueryKidApiRequest(RoleStore.getUid()))
                .enqueue(new Callback<QueryKidApiResult>() {
                    @Override
                    public void onResponse(Call<QueryKidApiResult> call, Response<QueryKidApiResult> response) {
                        QueryKidApiResult result = response.body();
                        if (result != null && result.isSuccess() && result.data != null) {
                            UserConfigStore.setKidName(result.data.kid_name);
                            UserConfigStore.setChildrenImg(result.data.kid_himg);
                            GuideStore.setMaxHour(result.data.max_hour);
                            GuideStore.setDevModel(result.data.dev_model);
                            listener.handleInput(result.data.kid_name);
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<QueryKidApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
