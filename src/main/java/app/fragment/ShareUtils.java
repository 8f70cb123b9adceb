package app.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.gardatia.cloudphone.R;
import com.velnetec.platform.log.ZLog;

/**
 * Share intents: the device's web page as text, and a picture to WeChat (chat or moments).
 */
public class ShareUtils {
    private static final String TAG = "ShareUtils";
    private static final String WECHAT = "com.tencent.mm";

    public static void shareWebPage(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The device's records page on the portal (as the web records page loads it).
        intent.putExtra(Intent.EXTRA_TEXT, DialogUtil.getString(R.string.app_name)
                + " http://portal.example/halo/dev/" + UserConfigStore.getUeid());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareImageToWechat(Activity activity, Bitmap bitmap) {
        shareImage(activity, bitmap, WECHAT + ".ui.tools.ShareImgUI");
    }

    public static void shareImageToWechatMoments(Activity activity, Bitmap bitmap) {
        shareImage(activity, bitmap, WECHAT + ".ui.tools.ShareToTimeLineUI");
    }

    private static void shareImage(Activity activity, Bitmap bitmap, String target) {
        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, TAG, null);
        ZLog.c(TAG, "share " + uri + " to " + target);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(WECHAT, target));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
        activity.startActivity(intent);
    }
}
