package retrofit;

/**
 * Device API addresses that the request classes read by name.
 */
public class Url {
    private static final String hV1 = "http://service.example/api_device_v1/";

    public static final String register = hV1 + "register/";

    public static final String report = hV1 + "report/";

    public static final String preload = hV1 + "preload/";

    public static final String lstPromise = hV1 + "lstPromise/";

    public static final String qryPromise = hV1 + "qryPromise/";

    public static final String actPromise = hV1 + "actPromise/";

    public static final String dspPromise = hV1 + "dspPromise/";

    public static final String qryday = hV1 + "qryday/";
}
