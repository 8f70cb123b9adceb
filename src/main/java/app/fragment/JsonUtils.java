package app.fragment;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velnetec.platform.log.ZLog;

/**
 * The app's one Gson: field names follow each class's {@code @SerializedName}.
 */
public class JsonUtils {

    private static final String TAG = "JsonUtils";
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }

    /** Null for empty or malformed text. */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (RuntimeException e) {
            ZLog.e(TAG, "fromJson: " + e);
            return null;
        }
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }
}
