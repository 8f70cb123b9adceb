/*
 * Asks the server for the latest version, sending the device's ueid, OS name, ROM name, a managed
 * flag, the local version "1.3.8" and the number 16. It records whether an upgrade is pending
 * before notifying the Pipe. handleInput gets the result only when a 2xx response has data. Every
 * other case calls handleOutput with null, and any response involved is logged.
 */
package app.fragment;

import android.text.TextUtils;

import com.velnetec.platform.log.ZLog;

import retrofit.CheckVerApi.CheckVerApiRequest;
import retrofit.CheckVerApi.CheckVerResult;
import retrofit.CheckVerApi.CheckVerServer;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckVerRequest {
    private static final String TAG = "Request_CheckVerApiRequest";
    private final Pipe<CheckVerResult, String> listener;
    private static final int FLAG_ENABLED = 1;

    public CheckVerRequest(Pipe<CheckVerResult, String> listener) {
        this.listener = listener;
    }

    public void requestCheckVer() {
        CheckVerServer server = RetrofitProvider.getRetrofit().create(CheckVerServer.class);
        // getFlag is read at call time, so a change in managed state is reflected on the next
        // check.
        Call<CheckVerResult> call = server.CheckVer("http://service.example/api_device_v1/chkver/", new CheckVerApiRequest(UserConfigStore.getUeid(), DeviceInfo.getOsName(), DeviceInfo.getRomName(), getFlag(), "1.3.8", 16));
        call.enqueue(new Callback<CheckVerResult>() {
            @Override
            public void onResponse(Call<CheckVerResult> call, Response<CheckVerResult> response) {
                if (response.isSuccessful()) {
                    CheckVerResult result = response.body();
                    if (result != null && result.data != null) {
                        // Any server ver other than exactly "1.3.8" marks an upgrade. A null ver
                        // also counts: TextUtils.equals(null, "1.3.8") is false, so the upgrade
                        // flag becomes true.
                        UserConfigStore.setServerUpgrade(!TextUtils.equals(result.data.ver, "1.3.8"));
                        GuideStore.setNewVersion(result.data.ver);
                        listener.handleInput(result);
                        return;
                    }
                }

                listener.handleOutput(null);
                ZLog.e(TAG, response.toString());
            }

            @Override
            public void onFailure(Call<CheckVerResult> call, Throwable t) {
                ZLog.c(TAG, t.toString());
                listener.handleOutput(null);
            }
        });
    }

    /**
     * Returns FLAG_ENABLED (1) for a device that DeviceInfo reports as enterprise-managed,
     * otherwise 0.
     */
    private int getFlag() {
        if (DeviceInfo.isEnterpriseManaged()) {
            return FLAG_ENABLED;
        }
        return 0;
    }
}
