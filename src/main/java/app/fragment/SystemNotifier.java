/*
 * Posts status-bar notifications built with NotificationCompat, each under a fresh id from a
 * static counter so that earlier ones are not replaced. When hasIntent is set, tapping the
 * notification opens MainActivity with EXTRA_KEY carrying MAIN_REQUEST.
 */
package app.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.activity.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 系统通知栏提示
 */
public class SystemNotifier {
    public static final String EXTRA_KEY = "notify";
    /**
     * It is pre-incremented before each notify, so ids start at 1.
     */
    private static int lastId = 0;

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(DialogUtil.getString(R.string.notify_data_format), Locale.getDefault());

    public static final int MAIN_REQUEST = 100;

    /**
     * Always attaches the tap intent.
     */
    public static void show(String title, String content) {
        showWithIntent(title, content, true);
    }

    public static void showWithIntent(String title, String content, boolean hasIntent) {

        Context context = DeviceInfo.getContext();

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        android.support.v4.app.NotificationCompat.Builder builder = new android.support.v4.app.NotificationCompat.Builder(context);
        builder.setAutoCancel(true);

        builder.setSmallIcon(R.mipmap.ic_launcher);
        //设置通知模式
        builder.setDefaults(1);
        builder.setContentTitle(title);
        builder.setContentText(content);
        // Priority 0 is the default notification level.
        builder.setPriority(0);


        if (hasIntent) {
            Intent intent = new Intent(DeviceInfo.getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_KEY, MAIN_REQUEST);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, and each call refreshes its extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(DeviceInfo.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        nm.notify(++lastId, builder.build());
    }

}
