package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class CheckVerApi {

    /**
     * flag is 1 on a device with the vendor's enterprise SDK.
     */
    public static class CheckVerApiRequest {
        public final String ueid;
        public final String os;
        public final String rom;
        public final int flag;
        public final String ver;
        public final int code;

        public CheckVerApiRequest(String ueid, String os, String rom, int flag, String ver, int code) {
            this.ueid = ueid;
            this.os = os;
            this.rom = rom;
            this.flag = flag;
            this.ver = ver;
            this.code = code;
        }
    }

    public static class CheckVerData implements java.io.Serializable {
        public String ver;
        public String intro;
        public String downUrl;
        public int forced;

        public boolean isForced() {
            return forced == 1;
        }
    }

    public static class CheckVerResult {
        public CheckVerData data;
    }

    public interface CheckVerServer {
        @POST
        Call<CheckVerResult> CheckVer(@Url String url, @Body CheckVerApiRequest request);
    }
}
