/*
 * Defines the POST call that sends a phone number and reads back a status code, with isSuccess
 * true for errno 1. The phone number is the only body field, and the result carries errno alone,
 * so the reply says nothing beyond success or failure.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class SmsCodeApi {
    public static final int SUCCESS = 1;

    public static class SmsCodeApiRequest {
        public final String phone;

        public SmsCodeApiRequest(String phone) {
            this.phone = phone;
        }
    }

    public static class SmsCodeApiResult {
        @SerializedName("errno")
        public int errno;

        public boolean isSuccess() {
            return errno == SmsCodeApi.SUCCESS;
        }
    }

    public interface SmsCodeServer {
        @POST
        Call<SmsCodeApiResult> SmsCode(@Url String url, @Body SmsCodeApiRequest request);
    }
}
