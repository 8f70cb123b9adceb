package app.fragment;

import retrofit.parent.KidRuleApi.KidRuleApiRequest;
import retrofit.parent.KidRuleApi.KidRuleApiResult;
import retrofit.parent.KidRuleApi.KidRuleServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sets the current kid's daily hours (0: unlimited).
 */
public class KidRuleRequest {
    private static final String TAG = "Request_" + KidRuleRequest.class.getSimpleName();

    public static void kidRule(final Pipe<String, String> listener, int maxHour) {
        RetrofitProvider.getRetrofit().create(KidRuleServer.class)
                .KidRule(UrlParent.kidrule, new KidRuleApiRequest(RoleStore.getUid(), maxHour))
                .enqueue(new Callback<KidRuleApiResult>() {
                    @Override
                    public void onResponse(Call<KidRuleApiResult> call, Response<KidRuleApiResult> response) {
                        KidRuleApiResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            listener.handleInput("");
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<KidRuleApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
