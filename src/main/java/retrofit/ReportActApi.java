package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class ReportActApi {
    public static final int SUCCESS = 1;

    /**
     * One user action (act) and its value (val), for example "role" and "2".
     */
    public static class ReportActApiRequest {
        public final String ueid;
        public final String act;
        public final String val;

        public ReportActApiRequest(String ueid, String act, String val) {
            this.ueid = ueid;
            this.act = act;
            this.val = val;
        }
    }

    public static class ReportActApiResult {
        public int errno;

        public boolean isSuccess() {
            return errno == ReportActApi.SUCCESS;
        }
    }

    public interface ReportActServer {
        @POST
        Call<ReportActApiResult> ReportAct(@Url String url, @Body ReportActApiRequest request);
    }
}
