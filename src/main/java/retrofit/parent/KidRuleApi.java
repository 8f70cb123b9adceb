/*
 * Describes one POST call that sends a user id and an hour limit and reads back only a numeric
 * status. The caller supplies the full address through @Url, and isSuccess tests the returned
 * errno.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class KidRuleApi {
    public static final int SUCCESS = 1;

    public static class KidRuleApiRequest {
        public final String uid;
        public final int max_hour;

        public KidRuleApiRequest(String uid, int maxHour) {
            this.uid = uid;
            this.max_hour = maxHour;
        }
    }

    public static class KidRuleApiResult {
        @SerializedName("errno")
        public int errno;

        public boolean isSuccess() {
            // Any errno other than 1 counts as failure, including the 0 left when the field is
            // absent.
            return errno == KidRuleApi.SUCCESS;
        }
    }

    public interface KidRuleServer {
        @POST
        Call<KidRuleApiResult> KidRule(@Url String url, @Body KidRuleApiRequest request);
    }
}
