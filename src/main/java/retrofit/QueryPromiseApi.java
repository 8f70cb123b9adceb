package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class QueryPromiseApi {
    public static final int SUCCESS = 1;

    /**
     * type names the count asked for ("star": the stars this side has received).
     */
    public static class QueryPromiseApiRequest {
        public final String ueid;
        public final String uid;
        public final String type;

        public QueryPromiseApiRequest(String ueid, String uid, String type) {
            this.ueid = ueid;
            this.uid = uid;
            this.type = type;
        }
    }

    public static class QueryPromiseData {
        public int star_me;
    }

    public static class QueryPromiseApiResult {
        public int errno;
        public QueryPromiseData data;

        public boolean isSuccess() {
            return errno == QueryPromiseApi.SUCCESS;
        }
    }

    public interface QueryPromiseServer {
        @POST
        Call<QueryPromiseApiResult> QueryPromise(@Url String url, @Body QueryPromiseApiRequest request);
    }
}
