package app.fragment;

import com.velnetec.edu.mate.qrcode.QRBean;

import retrofit.parent.RegKidApi.RegKidApiRequest;
import retrofit.parent.RegKidApi.RegKidApiResult;
import retrofit.parent.RegKidApi.RegKidServer;
import retrofit.parent.UrlParent;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Binds the kid's device whose bind QR code the parent scanned to the parent.
 */
public class RegKidRequest {
    private static final String TAG = "Request_" + RegKidRequest.class.getSimpleName();

    public static void regKid(final Pipe<String, String> listener, QRBean qrBean) {
        RetrofitProvider.getRetrofit().create(RegKidServer.class)
                .RegKid(UrlParent.regkid, new RegKidApiRequest(RoleStore.getUid(), qrBean.data.ueid, qrBean.data.gender))
                .enqueue(new Callback<RegKidApiResult>() {
                    @Override
                    public void onResponse(Call<RegKidApiResult> call, Response<RegKidApiResult> response) {
                        RegKidApiResult result = response.body();
                        if (result != null && result.isSuccess()) {
                            listener.handleInput("");
                        } else {
                            listener.handleOutput("");
                        }
                    }

                    @Override
                    public void onFailure(Call<RegKidApiResult> call, Throwable t) {
                        listener.handleOutput(t.toString());
                    }
                });
    }
}
