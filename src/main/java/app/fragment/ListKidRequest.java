package app.fragment;

import retrofit.parent.ListKidApi.ListKidApiRequest;
import retrofit.parent.ListKidApi.ListKidApiResult;
import retrofit.parent.ListKidApi.ListKidServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListKidRequest {
    private static final String TAG = "Request_" + ListKidRequest.class.getSimpleName();

    public static void listKid(final Pipe<ListKidApiResult, String> listener) {
        RetrofitProvider.getRetrofit().create(ListKidServer.class)
                .ListKid(UrlParent.lstkid, new ListKidApiRequest(RoleStore.getUid()))
                .enqueue(new Callback<ListKidApiResult>() {
                    @Override
                    public void onResponse(Call<ListKidApiResult> call, Response<ListKidApiResult> response) {
                        ListKidApiResult result = response.body();
                        if (result != null && result.isSuccess() && result.data != null) {
                            listener.handleInput(result);
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<ListKidApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
