package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class KidMetaApi {
    public static final int SUCCESS = 1;

    /**
     * The kid's name (n), birthday (b) and province (pr).
     */
    public static class KidMetaApiRequest {
        public final String ueid;
        public final String n;
        public final String uid;
        public final String b;
        public final String pr;

        public KidMetaApiRequest(String ueid, String n, String uid, String b, String pr) {
            this.ueid = ueid;
            this.n = n;
            this.uid = uid;
            this.b = b;
            this.pr = pr;
        }
    }

    public static class KidMetaApiData {
        public String himg;
    }

    public static class KidMetaApiResult {
        public int errno;
        public KidMetaApiData data;

        public boolean isSuccess() {
            return errno == KidMetaApi.SUCCESS;
        }
    }

    public interface KidMetaServer {
        @POST
        Call<KidMetaApiResult> KidMeta(@Url String url, @Body KidMetaApiRequest request);
    }
}
