/*
 * Defines the POST call that fetches one kid's details for a user id: name, image field, hour
 * limit and device model, wrapped with a status code. The hour limit is the same max_hour value
 * that the rule call in this package sends.
 */
package retrofit.parent;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class QueryKidApi {
    public static final int SUCCESS = 1;

    public static class QueryKidApiRequest {
        public final String uid;

        public QueryKidApiRequest(String uid) {
            this.uid = uid;
        }
    }

    public static class QueryKidApiData {
        @SerializedName("kid_name")
        public String kid_name;
        @SerializedName("kid_himg")
        public String kid_himg;
        @SerializedName("max_hour")
        public int max_hour;
        @SerializedName("dev_model")
        public String dev_model;
    }

    public static class QueryKidApiResult {
        @SerializedName("errno")
        public int errno;
        @SerializedName("data")
        public QueryKidApiData data;

        public boolean isSuccess() {
            return errno == QueryKidApi.SUCCESS;
        }
    }

    public interface QueryKidServer {
        @POST
        Call<QueryKidApiResult> QueryKid(@Url String url, @Body QueryKidApiRequest request);
    }
}
