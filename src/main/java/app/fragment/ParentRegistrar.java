package app.fragment;

import retrofit.parent.RegParentApi.RegParenApiRequest;
import retrofit.parent.RegParentApi.RegParenServer;
import retrofit.parent.RegParentApi.RegParentApiResult;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers or logs in the parent with the SMS code; on success keeps the uid and the login that the
 * router reads, and whether the parent has a kid.
 */
public class ParentRegistrar {
    private static final String TAG = "Request_" + ParentRegistrar.class.getSimpleName();

    public static void registerWithCallback(final Pipe<String, String> listener, String phone, String code) {
        RetrofitProvider.getRetrofit().create(RegParenServer.class)
                .RegParen(UrlParent.regusr, new RegParenApiRequest(phone, code, RoleStore.getGender(), UserConfigStore.getMarket()))
                .enqueue(new Callback<RegParentApiResult>() {
                    @Override
                    public void onResponse(Call<RegParentApiResult> call, Response<RegParentApiResult> response) {
                        RegParentApiResult result = response.body();
                        if (result != null && result.isSuccess() && result.data != null) {
                            RoleStore.setUid(result.data.uid);
                            GuideStore.setHasChildren(result.data.hasChildren());
                            GuideStore.setParentLogin(true);
                            listener.handleInput(result.data.uid);
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<RegParentApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
