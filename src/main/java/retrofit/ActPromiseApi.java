package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ActPromiseApi {
    public static final int SUCCESS = 1;

    /**
     * Sends an action (star, ack, deny, close or delete) for a promise; a device sends its ueid, a
     * parent its uid.
     */
    public static class ActPromiseApiRequest {
        public final String ueid;
        public final String uid;
        public final String pid;
        public final String act;

        public ActPromiseApiRequest(String ueid, String uid, String pid, String act) {
            this.ueid = ueid;
            this.uid = uid;
            this.pid = pid;
            this.act = act;
        }
    }

    public static class ActPromiseApiData {
        public String motto;
    }

    public static class ActPromiseApiResult {
        public int errno;
        public ActPromiseApiData data;

        public boolean isSuccess() {
            return errno == ActPromiseApi.SUCCESS;
        }
    }

    public interface ActPromiseServer {
        @POST
        Call<ActPromiseApiResult> ActPromise(@Url String url, @Body ActPromiseApiRequest request);
    }
}
