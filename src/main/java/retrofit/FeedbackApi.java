package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class FeedbackApi {
    public static final int SUCCESS = 1;

    public static class FeedbackApiRequest {
        public final String ueid;
        public final String msg;
        public final String log;

        public FeedbackApiRequest(String ueid, String msg, String log) {
            this.ueid = ueid;
            this.msg = msg;
            this.log = log;
        }
    }

    public static class FeedbackResult {
        public int errno;

        public boolean isSuccess() {
            return errno == FeedbackApi.SUCCESS;
        }
    }

    public interface FeedbackServer {
        @POST
        Call<FeedbackResult> Feedback(@Url String url, @Body FeedbackApiRequest request);
    }
}
