/*
 * Defines the POST call that registers a parent from a phone number, a verification code, a gender
 * code and a src value. The reply carries a status code and a data block. That block holds the new
 * uid and a kids count, which hasChildren tests.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class RegParentApi {
    public static final int SUCCESS = 1;

    public static class RegParenApiRequest {
        public final String phone;
        public final String vcode;

        public final int gender;
        public final int src;

        public RegParenApiRequest(String phone, String vcode, int gender, int src) {
            this.phone = phone;
            this.vcode = vcode;
            this.gender = gender;
            this.src = src;
        }
    }

    public static class RegParentApiData {
        @SerializedName("uid")
        public String uid;
        @SerializedName("kids")
        public int kids;

        /**
         * hasChildren is true only when kids is exactly 1; any other count, including 0, gives
         * false.
         */
        private final int hasChildren = 1;

        public boolean hasChildren() {
            return hasChildren == kids;
        }
    }

    public static class RegParentApiResult {
        @SerializedName("errno")
        public int errno;
        @SerializedName("data")
        public RegParentApiData data;

        public boolean isSuccess() {
            return errno == RegParentApi.SUCCESS;
        }
    }

    public interface RegParenServer {
        @POST
        Call<RegParentApiResult> RegParen(@Url String url, @Body RegParenApiRequest request);
    }
}
