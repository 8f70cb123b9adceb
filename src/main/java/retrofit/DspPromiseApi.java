package retrofit;

import retrofit.ListPromiseApi.PromiseResultData;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class DspPromiseApi {
    public static final int SUCCESS = 1;

    public static class DspPromiseApiRequest {
        public final String ueid;
        public final String uid;
        public final String pid;

        public DspPromiseApiRequest(String ueid, String uid, String pid) {
            this.ueid = ueid;
            this.uid = uid;
            this.pid = pid;
        }
    }

    public static class DspPromiseApiResult {
        public int errno;
        public PromiseResultData data;

        public boolean isSuccess() {
            return errno == DspPromiseApi.SUCCESS;
        }
    }

    public interface DspPromiseServer {
        @POST
        Call<DspPromiseApiResult> DspPromise(@Url String url, @Body DspPromiseApiRequest request);
    }
}
