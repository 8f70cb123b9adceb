/*
 * Defines a POST call that sends a user id and a kid id and reads back only a status code. The
 * target is whatever full address the caller passes through @Url, so the same request and result
 * types serve any endpoint that takes these two fields.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class RmOrChApi {
    public static final int SUCCESS = 1;

    public static class RmOrChApiRequest {
        public final String uid;
        public final String kid;

        public RmOrChApiRequest(String uid, String kid) {
            this.uid = uid;
            this.kid = kid;
        }
    }

    public static class RmOrChApiResult {
        @SerializedName("errno")
        public int errno;

        public boolean isSuccess() {
            return errno == RmOrChApi.SUCCESS;
        }
    }

    public interface RmOrChServer {
        @POST
        Call<RmOrChApiResult> RmOrCh(@Url String url, @Body RmOrChApiRequest request);
    }
}
