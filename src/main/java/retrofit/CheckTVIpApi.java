package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class CheckTVIpApi {

    public static class CheckTVIpApiRequest {
        public final String ueid;
        public final String os;
        public final String rom;
        public final int pf;

        public CheckTVIpApiRequest(String ueid, String os, String rom, int pf) {
            this.ueid = ueid;
            this.os = os;
            this.rom = rom;
            this.pf = pf;
        }
    }

    public static class CheckTVIpApiData {
        public String vtip;
    }

    public static class CheckTVIpApiResult {
        public CheckTVIpApiData data;
    }

    public interface CheckTVIpServer {
        @POST
        Call<CheckTVIpApiResult> checkTVIp(@Url String url, @Body CheckTVIpApiRequest request);
    }
}
