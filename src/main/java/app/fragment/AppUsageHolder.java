/*
 * Binds one app-usage row in a RecyclerView. The package named in a usage log is looked up on the
 * device for its icon and label, and the usage time is shown as hours and minutes. If the package
 * is not installed, the row shows a placeholder and asks the server for the app's metadata. The
 * reply is applied only if the holder is still bound to the same package. bind records that
 * package in boundPkg before any lookup so the check has something to compare against.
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

import java.util.ArrayList;
import java.util.List;

import retrofit.AppMetaApi;
import retrofit.UseRecordsApi;

public class AppUsageHolder extends RecyclerView.ViewHolder {
    private PackageManager packageManager;
    private final ImageView iconView;
    private final TextView nameView;
    private final TextView durationView;
    /**
     * Package this row was last bound to. The async metadata callback compares against it to drop
     * replies meant for a row that has since been recycled.
     */
    private String boundPkg;

    public AppUsageHolder(View itemView) {
        super(itemView);
        packageManager = DeviceInfo.getContext().getPackageManager();
        iconView = (ImageView) itemView.findViewById(R.id.d_app_icon);
        nameView = (TextView) itemView.findViewById(R.id.d_app_name);
        durationView = (TextView) itemView.findViewById(R.id.d_duration);
    }

    public void bind(UseRecordsApi.Logs logs) {
        // Set first, so that both the fetch started below and any older pending fetch compare
        // against the newest package.
        boundPkg = logs.pkg;
        ApplicationInfo applicationInfo = AppPkgInfoUtils.getApplicationInfo(logs.pkg);
        if (applicationInfo != null) {
            Drawable drawable = applicationInfo.loadIcon(packageManager);
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }

            CharSequence label = applicationInfo.loadLabel(packageManager);
            nameView.setText(label.toString());
        } else {
            // App not installed locally: show the default icon and name first
            iconView.setImageResource(R.mipmap.avatar);
            nameView.setText(DialogUtil.getString(R.string.uninstall_app_name));

            // hack: from web
            fetchAppMeta(logs.pkg);
        }

        // useTime is in seconds. For example, 5430 gives hour 5430/3600 = 1 and minutes 5430/60 %
        // 60 = 90 % 60 = 30.
        long hour = logs.useTime / 3600L;
        long minutes = logs.useTime / 60L % 60L;

        String s = "";
        // The hour part appears only when it is at least one. The minute part is always appended,
        // so a zero useTime shows 0 followed by the minute unit.
        if (hour > 0) {
            s = hour + DialogUtil.getString(R.string.hour);
        }

        s += minutes + DialogUtil.getString(R.string.min);

        durationView.setText(s);
    }

    /**
     * The callback writes into this holder's views only if the row is still bound to the same
     * package when it returns. Errors are ignored and the placeholder
     * stays.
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
                // Each returned entry overwrites the icon and the name, so with several entries
                // the name of the last one stays.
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
