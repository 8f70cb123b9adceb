/*
 * Binds one row of an app-usage timeline: a navigation marker styled by isNavigated, the app's
 * icon and label when installed, the start and end times of the use, and an optional hour heading.
 * For a package not on the device, it shows a placeholder icon and a blank name and asks the
 * server for metadata. boundPkg is set at the start of bind, so an async reply can drop itself if
 * the holder was rebound to another package meanwhile.
 */
package app.fragment;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.AppMetaApi;
import retrofit.UseRecordsApi;

public class TravelRecordHolder extends RecyclerView.ViewHolder {
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView travelView;

    /**
     * Created per holder and used only by bind, formatting times as HH:mm in the default locale.
     */
    private final SimpleDateFormat timeFormat;
    private PackageManager packageManager;
    /**
     * Package of the latest bind, read by the metadata callback.
     */
    private String boundPkg;

    private final View navigateLine;
    private final View navigateButton;
    private final TextView navigateTimeView;

    public TravelRecordHolder(View itemView) {
        super(itemView);
        packageManager = DeviceInfo.getContext().getPackageManager();
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

        iconView = (ImageView) itemView.findViewById(R.id.t_app_icon);
        nameView = (TextView) itemView.findViewById(R.id.t_app_name);
        travelView = (TextView) itemView.findViewById(R.id.t_travel);

        navigateLine = itemView.findViewById(R.id.t_navigate_line);
        navigateButton = itemView.findViewById(R.id.t_app_use_navigate);
        navigateTimeView = (TextView) itemView.findViewById(R.id.t_navigate_time);
    }

    public void bind(UseRecordsApi.Logs logs, boolean isNavigated, int hour) {
        boundPkg = logs.pkg;
        // A navigated row hides the connecting line and uses the solid marker. Other rows show the
        // line with the hollow marker.
        if (isNavigated) {
            navigateLine.setVisibility(View.INVISIBLE);
            navigateButton.setBackgroundResource(R.drawable.app_use_navigate_solid);
        } else {
            navigateLine.setVisibility(View.VISIBLE);
            navigateButton.setBackgroundResource(R.drawable.app_use_navigate_hollow);
        }

        ApplicationInfo applicationInfo = AppPkgInfoUtils.getApplicationInfo(logs.pkg);
        if (applicationInfo != null) {
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }

            CharSequence label = applicationInfo.loadLabel(packageManager);
            nameView.setText(label.toString());
        } else {
            // hack: from web
            iconView.setImageResource(R.drawable.layout_icon);
            // Clears any name a recycled holder still shows from an earlier package.
            nameView.setText("");
            fetchAppMeta(logs.pkg);
        }

        // from and to are seconds since the epoch. format(Object) accepts the millisecond Long and
        // formats it as a date in the default time zone.
        long from = logs.from * 1000L; // ms
        long end = logs.to * 1000L; // ms
        String s = timeFormat.format(from) + " - " + timeFormat.format(end);
        travelView.setText(s);

        // -1 means the row has no hour heading and clears any text left from reuse. Other values
        // show without padding, so 9 becomes "9:00".
        if (hour != -1) {
            navigateTimeView.setText(hour + ":00");
        } else {
            navigateTimeView.setText("");
        }
    }

    /**
     * The result is written only if this holder still shows the same package when it arrives;
     * errors leave the fields as they are.
     */
    private void fetchAppMeta(final String pkg) {
        List<String> pkgs = new ArrayList<>(1);
        pkgs.add(pkg);

        AppMetaRequest.request(new Pipe<List<AppMetaApi.AppMetaData>, String>() {
            @Override
            public void handleOutput(String msg) {
            }

            @Override
            public void handleInput(List<AppMetaApi.AppMetaData> appMetaDatas) {
                if (!TextUtils.equals(pkg, boundPkg)) {
                    return;
                }
                // With several entries, the name of the last one stays.
                for (AppMetaApi.AppMetaData appMetaData : appMetaDatas) {
                    ImageLoader.load(appMetaData.icon, iconView);

                    if (nameView != null) {
                        nameView.setText(appMetaData.name);
                    }
                }
            }
        }, pkgs);
    }

}
