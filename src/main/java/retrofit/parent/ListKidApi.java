/*
 * Defines the POST call that lists the kids tied to a user id. The result wraps a status code and
 * a data block. That block holds a list of kid entries, each with an id, a name and an image
 * field, plus a separate kid_now value.
 */
package retrofit.parent;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import com.google.gson.annotations.SerializedName;
import retrofit2.http.Url;

public class ListKidApi {
    public static final int SUCCESS = 1;

    public static class ListKidApiRequest {
        public final String uid;

        public ListKidApiRequest(String uid) {
            this.uid = uid;
        }
    }

    public static class KidApiData {
        @SerializedName("kid")
        public String kid;
        @SerializedName("name")
        public String name;
        @SerializedName("himg")
        public String himg;
    }

    public static class ListKidApiData {
        @SerializedName("kid_list")
        public List<KidApiData> kid_list;

        @SerializedName("kid_now")
        public String kid_now;
    }

    public static class ListKidApiResult {
        @SerializedName("errno")
        public int errno;
        @SerializedName("data")
        public ListKidApiData data;

        public boolean isSuccess() {
            // Check this before reading data, which stays null when the response carries no data
            // object.
            return errno == ListKidApi.SUCCESS;
        }
    }

    public interface ListKidServer {
        @POST
        Call<ListKidApiResult> ListKid(@Url String url, @Body ListKidApiRequest request);
    }
}
