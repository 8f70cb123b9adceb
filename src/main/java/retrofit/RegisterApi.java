package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class RegisterApi {
    public static final int SUCCESS = 1;

    /**
     * The device's identifiers and facts; the server answers with the ueid that names the device
     * from then on.
     */
    public static class RegisterApiRequest {
        public final String androidId;
        public final String sn;
        public final String model;
        public final String rom;
        public final String os;
        public final String ver;

        public RegisterApiRequest(String androidId, String sn, String model, String rom, String os, String ver) {
            this.androidId = androidId;
            this.sn = sn;
            this.model = model;
            this.rom = rom;
            this.os = os;
            this.ver = ver;
        }
    }

    public static class RegisterApiData {
        public String ueid;
    }

    public static class RegisterApiResult {
        public int errno;
        public RegisterApiData data;

        public boolean isSuccess() {
            return errno == RegisterApi.SUCCESS;
        }
    }

    public interface RegisterServer {
        @POST
        Call<RegisterApiResult> Register(@Url String url, @Body RegisterApiRequest request);
    }
}
