package retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class AddPromiseApi {
    public static final int SUCCESS = 1;

    /**
     * A new promise: kid holds what the parent promises, seq what the kid promises (as both roles'
     * forms fill them), cmt the reward.
     */
    public static class AddPromiseApiRequest {
        public final String ueid;
        public final String uid;
        public final List<String> kid;
        public final List<String> seq;
        public final String cmt;

        public AddPromiseApiRequest(String ueid, String uid, List<String> kid, List<String> seq, String cmt) {
            this.ueid = ueid;
            this.uid = uid;
            this.kid = kid;
            this.seq = seq;
            this.cmt = cmt;
        }
    }

    public static class AddPromiseApiResult {
        public int errno;

        public boolean isSuccess() {
            return errno == AddPromiseApi.SUCCESS;
        }
    }

    public interface AddPromiseServer {
        @POST
        Call<AddPromiseApiResult> addPromise(@Url String url, @Body AddPromiseApiRequest request);
    }
}
