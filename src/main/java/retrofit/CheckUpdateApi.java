package retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The device's rules from the server; the answer is read raw and parsed as CheckUpdateResult.
 */
public class CheckUpdateApi {

    public static class CheckUpdateRequest {
        public final String ueid;
        public final String os;
        public final String ver;

        public CheckUpdateRequest(String ueid, String os, String ver) {
            this.ueid = ueid;
            this.os = os;
            this.ver = ver;
        }
    }

    public interface CheckUpdateServer {
        @POST
        Call<ResponseBody> checkSrc(@Url String url, @Body CheckUpdateRequest request);
    }
}
