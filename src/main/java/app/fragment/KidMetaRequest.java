/*
 * Sends kid metadata (n, b, pr) and, on success, delivers the head-image value the server returns
 * through a Pipe. A parent sends its uid to the parent endpoint, and a device sends its ueid to
 * the device endpoint. A refusal or an empty body gives handleOutput an empty string, and a
 * transport failure gives the exception text. The static request helper maps name, bir and prov
 * onto n, b and pr in that order.
 */
package app.fragment;

import android.text.TextUtils;

import retrofit.KidMetaApi.KidMetaApiRequest;
import retrofit.KidMetaApi.KidMetaApiResult;
import retrofit.KidMetaApi.KidMetaServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KidMetaRequest {
    private static final String TAG = "Request_KidMetaIpRequest";
    private final Pipe<String, String> listener;

    public KidMetaRequest(Pipe<String, String> tPipe) {
        this.listener = tPipe;
    }

    public void requestKidMeta(String n, String b, String pr) {
        KidMetaServer server = RetrofitProvider.getRetrofit().create(KidMetaServer.class);

        String url = null;
        String ueid = null;
        String uid = null;

        // The role chooses the URL and the identity field together, and the field that does not
        // apply stays null.
        if (RoleStore.isParent()) {
            url = "http://service.example/api_parent_v2/kidmeta/";
            uid = RoleStore.getUid();
        } else {
            url = "http://service.example/api_device_v1/kidmeta/";
            ueid = UserConfigStore.getUeid();
        }

        server.KidMeta(url, new KidMetaApiRequest(ueid, n, uid, b, pr))
                .enqueue(new Callback<KidMetaApiResult>() {
                    @Override
                    public void onResponse(Call<KidMetaApiResult> call, Response<KidMetaApiResult> response) {
                        KidMetaApiResult result = response.body();
                        // On a successful result, delivery also depends on the nested check below.
                        if (result != null && result.isSuccess()) {
                            // When the reply succeeds but has no data or an empty himg, neither
                            // handleInput nor handleOutput is called, so a caller waiting on the
                            // Pipe gets no callback.
                            if (result.data != null && !TextUtils.isEmpty(result.data.himg)) {
                                listener.handleInput(result.data.himg);
                            }
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<KidMetaApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }

    public static void request(Pipe<String, String> listener, String name, String bir, String prov) {
        KidMetaRequest request = new KidMetaRequest(listener);
        request.requestKidMeta(name, bir, prov);
    }

}
