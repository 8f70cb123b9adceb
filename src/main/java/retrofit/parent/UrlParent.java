/*
 * Holds full endpoint addresses as constants. Each joins a host, an api_parent_v2 path and an
 * endpoint name, or joins the host's halo path and a page name. Each is a complete address for the
 * @Url parameter of the server interfaces, since Retrofit uses an absolute @Url in place of the
 * base URL.
 */
package retrofit.parent;

public class UrlParent {
    private static final String host = "https://parent-service.example/";
    private static final String hV2 = host + "api_parent_v2/";
    /**
     * haloHost has no trailing slash, so the halo constants below start with '/'. Some of them end
     * with '/' and some do not, and the text is used as written.
     */
    private static final String haloHost = host + "halo";

    public static final String sms = hV2 + "sms/";

    /**
     * For example, regusr is the host, then api_parent_v2/, then regusr/.
     */
    public static final String regusr = hV2 + "regusr/";

    public static final String regkid = hV2 + "regkid/";

    public static final String lstkid = hV2 + "lstkid/";

    public static final String rmvkid = hV2 + "rmvkid/";

    public static final String chgkid = hV2 + "chgkid/";

    public static final String qrykid = hV2 + "qrykid/";

    public static final String lstPromise = hV2 + "lstPromise/";

    public static final String addPromise = hV2 + "addPromise/";

    public static final String qryPromise = hV2 + "qryPromise/";

    public static final String actPromise = hV2 + "actPromise/";

    public static final String dspPromise = hV2 + "dspPromise/";

    public static final String qryday = hV2 + "qryday/";

    public static final String kidrule = hV2 + "kidrule/";

    public static final String kidmeta = hV2 + "kidmeta/";

    public static final String appintro = haloHost + "/appintro/";

    public static final String clause = haloHost + "/tos/";

    public static final String faq = haloHost + "/faq/";

    public static final String advset2 = haloHost + "/advset2";

    public static final String advset3 = haloHost + "/advset3";

    public static final String snap = haloHost + "/snap";

    public static final String locate = haloHost + "/locate";

    public static final String devapps = haloHost + "/devapps";

    public static final String kidstat = haloHost + "/kidstat";

    public static final String edutip = haloHost + "/edutip/";

    public static final String report = haloHost + "/report/";

    public static final String devrest = haloHost + "/devrest/";

    public static final String devhour = haloHost + "/devhour/";

    public static final String devsleep = haloHost + "/devsleep/";
}
