package app.fragment;

import retrofit.parent.RmOrChApi.RmOrChApiRequest;
import retrofit.parent.RmOrChApi.RmOrChApiResult;
import retrofit.parent.RmOrChApi.RmOrChServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Removes the kid from the parent (remove true) or makes it the kid the parent now looks after.
 */
public class KidRoleUpdater {
    private static final String TAG = "Request_" + KidRoleUpdater.class.getSimpleName();

    public static void changeKidStatusWithCallback(final Pipe<String, String> listener, boolean remove, String kid) {
        RetrofitProvider.getRetrofit().create(RmOrChServer.class)
                .RmOrCh(remove ? UrlParent.rmvkid : UrlParent.chgkid, new RmOrChApiRequest(RoleStore.getUid(), kid))
                .enqueue(new Callback<RmOrChApiResult>() {
                    @Override
                    public void onResponse(Call<RmOrChApiResult> call, Response<RmOrChApiResult> response) {
                        RmOrChApiResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            listener.handleInput(kid);
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<RmOrChApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
