/*
 * Defines the POST call that registers a kid. It sends a user id, a ueid value and a gender code,
 * and reads back only a status code that isSuccess checks.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class RegKidApi {
    public static final int SUCCESS = 1;

    public static class RegKidApiRequest {
        public final String uid;
        public final String ueid;
        public final int gender;

        public RegKidApiRequest(String uid, String ueid, int gender) {
            this.uid = uid;
            this.ueid = ueid;
            this.gender = gender;
        }
    }

    public static class RegKidApiResult {
        @SerializedName("errno")
        public int errno;

        public boolean isSuccess() {
            return errno == RegKidApi.SUCCESS;
        }
    }

    public interface RegKidServer {
        @POST
        Call<RegKidApiResult> RegKid(@Url String url, @Body RegKidApiRequest request);
    }
}
