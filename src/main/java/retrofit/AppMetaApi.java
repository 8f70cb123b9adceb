package retrofit;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public class AppMetaApi {

    /**
     * Asks for the label, icon and kind of each package in name.
     */
    public static class AppMetaApiRequest {
        public final String ueid;
        public final List<String> name;

        public AppMetaApiRequest(String ueid, List<String> name) {
            this.ueid = ueid;
            this.name = name;
        }
    }

    /**
     * type: 1 other, 2 game, 3 study.
     */
    public static class AppMetaData {
        public String app;
        public String name;
        public String icon;
        public int type;
    }

    public static class AppMetaApiResult {
        public List<AppMetaData> data;
    }

    public interface AppMetaServer {
        @POST
        Call<AppMetaApiResult> AppMeta(@Url String url, @Body AppMetaApiRequest request);
    }
}
