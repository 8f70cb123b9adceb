package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class BindCheckApi {

    public static class BindCheckRequest {
        public final String ueid;

        public BindCheckRequest(String ueid) {
            this.ueid = ueid;
        }
    }

    /**
     * status 1: a parent has bound this device.
     */
    public static class BindCheckData {
        public int status;
    }

    public static class BindCheckResult {
        public BindCheckData data;
    }

    public interface BindCheckServer {
        @POST
        Call<BindCheckResult> BindCheck(@Url String url, @Body BindCheckRequest request);
    }
}
