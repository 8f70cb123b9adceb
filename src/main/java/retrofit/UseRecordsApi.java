package retrofit;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * A day's usage records; the answer is read raw and parsed as UseRecordsApiResult.
 */
public class UseRecordsApi {

    /**
     * ts: any time of the day asked for, in seconds.
     */
    public static class UseRecordsApiRequest {
        public final String ueid;
        public final String uid;
        public final long ts;

        public UseRecordsApiRequest(String ueid, String uid, long ts) {
            this.ueid = ueid;
            this.uid = uid;
            this.ts = ts;
        }
    }

    /**
     * One record: from and to in seconds; a record without a package is not an app's.
     */
    public static class Logs {
        public String pkg;
        public int from;
        public int to;
        public long useTime;

        public boolean isApp() {
            return pkg != null && !pkg.isEmpty();
        }

        public long duration() {
            return to - from;
        }
    }

    /**
     * logs: one JSON Logs a line; upts: the device's last upload, in seconds.
     */
    public static class UseRecordsData {
        public String logs;
        public long upts;
    }

    public static class UseRecordsApiResult {
        public UseRecordsData data;
    }

    public interface UseRecordsServer {
        @POST
        Call<ResponseBody> UseRecords(@Url String url, @Body UseRecordsApiRequest request);
    }
}
