package retrofit;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Permission-adaptation and client-page config; the answer is read raw and parsed later as
 * CheckAdaptApiResult.
 */
public class CheckAdaptApi {

    public static class CheckAdaptApiRequest {
        public final String ueid;
        public final String os;

        public CheckAdaptApiRequest(String ueid, String os) {
            this.ueid = ueid;
            this.os = os;
        }
    }

    /**
     * A settings page to open (pkgName, className or intentAction) and the page that proves it is
     * there (qPkgName, qClassName), for SDK versions mixVersion to maxVersion (0: no bound).
     */
    public static class AdaptAction {
        public String qPkgName;
        public String qClassName;
        public String pkgName;
        public String className;
        public String intentAction;
        public int mixVersion;
        public int maxVersion;
    }

    public static class ClientConfig {
        public int type;
        public String manufacturer;
        public List<String> models;
        public List<AdaptAction> actions;
    }

    public static class DeepPage {
        public String pkg;
        public String className;
    }

    public static class DeepClientCfg {
        public DeepPage wxPay;
        public DeepPage wxGame;
        public DeepPage wxApp;
        public DeepPage dyPay;
        public DeepPage dyGame;
        public DeepPage dyLive;
    }

    public static class CheckAdaptData {
        public List<ClientConfig> cfg;
        public DeepClientCfg deepClientCfg;
        public String serviceCall;
        public long uploadTs;
        public String aboutUsImg;
        public String watchUsImg;
        public String parentName;
        public String parentHimg;
        public String parentTel;
        public String kid_himg;
    }

    public static class CheckAdaptApiResult {
        public CheckAdaptData data;
    }

    public interface CheckAdaptServer {
        @POST
        Call<ResponseBody> CheckAdapt(@Url String url, @Body CheckAdaptApiRequest request);
    }
}
