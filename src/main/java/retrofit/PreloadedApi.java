package retrofit;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

import java.util.List;

public class PreloadedApi {
    public static final int SUCCESS = 1;

    public static class PreloadedApiRequest {
        public final String ueid;
        public final String rom;

        public PreloadedApiRequest(String ueid, String rom) {
            this.ueid = ueid;
            this.rom = rom;
        }
    }

    /**
     * Packages that came with the device and are limited like installed apps.
     */
    public static class PreloadedResult {
        public int errno;
        public List<String> preloadedApp;

        public boolean isSuccess() {
            return errno == PreloadedApi.SUCCESS;
        }
    }

    public interface PreloadedServer {
        @POST
        Call<PreloadedResult> Preloaded(@Url String url, @Body PreloadedApiRequest request);
    }
}
