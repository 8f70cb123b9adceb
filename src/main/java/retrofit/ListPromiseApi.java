package retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ListPromiseApi {
    public static final int SUCCESS = 1;

    public static class ListPromiseApiRequest {
        public final String ueid;
        public final String uid;

        public ListPromiseApiRequest(String ueid, String uid) {
            this.ueid = ueid;
            this.uid = uid;
        }
    }

    /**
     * One promise. status: 1 waiting, 2 in progress, 3 finished. ikdo and ipdo are JSON lists of
     * what the kid and the parent promise, bonus the reward; star_ik and star_ip count the stars
     * each side got; origin is the role that made it (1 parent, 2 kid).
     */
    public static class PromiseResultData {
        public String pid;
        public int status;
        public String ikdo;
        public String ipdo;
        public String bonus;
        public int star_ik;
        public int star_ip;
        public int origin;

        public boolean iHasStar() {
            return star_ik > 0;
        }

        public boolean pHasStar() {
            return star_ip > 0;
        }

        public boolean isPOrigin() {
            return origin == 1;
        }

        public boolean isConduct() {
            return status == 2;
        }
    }

    public static class ListPromiseApiResult {
        public int errno;
        public List<PromiseResultData> data;

        public boolean isSuccess() {
            return errno == ListPromiseApi.SUCCESS;
        }
    }

    public interface ListPromiseServer {
        @POST
        Call<ListPromiseApiResult> ListPromise(@Url String url, @Body ListPromiseApiRequest request);
    }
}
