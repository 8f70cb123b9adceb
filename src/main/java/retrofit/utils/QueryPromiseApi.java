/*
 * Defines a POST call that sends ueid, pid and act strings and reads back only a status code, with
 * isSuccess true for errno 1. The three request field names are the body keys, and the caller
 * passes the full address through @Url.
 */
package retrofit.utils;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class QueryPromiseApi {
    public static final int SUCCESS = 1;

    public static class ActPromiseApiRequest {
        public final String ueid;
        public final String pid;
        public final String act;

        public ActPromiseApiRequest(String ueid, String pid, String act) {
            this.ueid = ueid;
            this.pid = pid;
            this.act = act;
        }
    }

    public static class ActPromiseApiResult {
        @SerializedName("errno")
        public int errno;

        public boolean isSuccess() {
            return errno == QueryPromiseApi.SUCCESS;
        }
    }

    public interface ActPromiseServer {
        @POST
        Call<ActPromiseApiResult> ActPromise(@Url String url, @Body ActPromiseApiRequest request);
    }
}
