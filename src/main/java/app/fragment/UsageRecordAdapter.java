/*
 * Lists app usage logs in a ListView in one of two modes. The totals mode sums logs by package and
 * sorts them by total time. The timeline mode shows each session's start and end time, with an
 * hour label on the first row of each hour. setLogs replaces the data and picks the mode, and
 * getView reuses row holders whose bind fills each row. Names and icons come from the installed
 * package when there is one. Otherwise they come from a remote metadata request, whose result is
 * cached in appMetaCache and triggers a refresh. For parent roles, tapping a row opens a web page
 * about that app.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.AppMetaApi;
import retrofit.AppMetaApi.AppMetaData;
import retrofit.UseRecordsApi.Logs;

public class UsageRecordAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;
    
    private PackageManager pm;
    
    /**
     * Formats session times; the log fields are seconds and are multiplied by 1000 before
     * formatting.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
    private final List<Logs> logs;
    
    /**
     * One entry per package, rebuilt only when setLogs is called in totals mode.
     */
    private final List<Logs> totals;
    
    /**
     * Maps each hour of day to the first row position that showed its label. It is cleared on
     * every setLogs so labels are reassigned for the new data.
     */
    private final Map<Integer, Integer> hourSlots = new ArrayMap<>();
    
    private final FragmentManager activity;
    
    private final Calendar calendar = Calendar.getInstance();
    
    private Map<String, AppMetaData> appMetaCache = new ArrayMap<>();
    
    /**
     * Selects the totals mode (true) or the timeline mode (false). It starts as true and changes
     * only through setLogs.
     */
    private final AtomicBoolean showTotals = new AtomicBoolean(true);
    
    public UsageRecordAdapter(FragmentManager act) {
        this.activity = act;
        pm = DeviceInfo.getContext().getPackageManager();
        logs = new ArrayList<>();
        totals = new ArrayList<>();
        inflater = LayoutInflater.from(DeviceInfo.getContext());
    }
    
    public void setLogs(List<Logs> logs, boolean isTotal) {
        showTotals.set(isTotal);
        hourSlots.clear();
        this.logs.clear();
        this.logs.addAll(logs);
        // Totals are recomputed only in totals mode. In timeline mode the old totals stay but are
        // not shown.
        if (isTotal) {
            totals.clear();
            totals.addAll(aggregateByPackage(this.logs));
        }
        notifyDataSetChanged();
    }
    
    /**
     * Keeps whichever mode was set last.
     */
    public void setLogs(List<Logs> logs) {
        setLogs(logs, showTotals.get());
    }
    
    private List<Logs> aggregateByPackage(List<Logs> logs) {
        // The first Logs object seen for a package becomes the accumulator. Its useTime is reset
        // to its own duration, so that field also changes on the object held in logs. Later logs
        // for the package add their durations. For example, sessions of 120 and 300 give one entry
        // with a useTime of 420.
        Map<String, Logs> mapping = new ArrayMap<>();
        for (Logs log : logs) {
            if (mapping.containsKey(log.pkg)) {
                Logs r = mapping.get(log.pkg);
                r.useTime += log.duration();
                mapping.put(log.pkg, r);
            } else {
                log.useTime = log.duration();
                mapping.put(log.pkg, log);
            }
        }
        List<Logs> answer = new ArrayList<>(mapping.values());
        Collections.sort(answer, UsageRecordAdapter::compareUseTime);
        return answer;
    }
    
    private static int compareUseTime(Logs a, Logs b) {
        try {
            // Passing b before a sorts the longest total first.
            return Long.compare(b.useTime, a.useTime);
        } catch (Throwable e) {
            return 0;
        }
    }
    
    @Override
    public int getCount() {
        // The row count follows the mode: packages for totals, sessions for the timeline.
        return showTotals.get() ? totals.size() : logs.size();
    }
    
    @Override
    public Object getItem(int position) {
        return logs.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UsageViewHolder holder;
        // The holder is stored in the view's tag so recycled rows skip the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_home_use_item, parent, false);
            holder = new UsageViewHolder();
            holder.itemView = convertView;
            holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.travelNavigate = (LinearLayout) convertView.findViewById(R.id.travel_navigate);
            holder.travel = (LinearLayout) convertView.findViewById(R.id.travel);
            holder.useTravel = (TextView) convertView.findViewById(R.id.use_travel);
            holder.useTravelAppName = (TextView) convertView.findViewById(R.id.use_travel_app_name);
            holder.useTimeLayout = (LinearLayout) convertView.findViewById(R.id.use_time);
            holder.useTimeAppName = (TextView) convertView.findViewById(R.id.use_time_app_name);
            holder.useTimeInterval = (TextView) convertView.findViewById(R.id.use_time_interval);
            holder.navigate = convertView.findViewById(R.id.app_use_navigate);
            holder.navigateLine = convertView.findViewById(R.id.app_use_navigate_line);
            holder.navigateTime = (TextView) convertView.findViewById(R.id.app_use_navigate_time);
            convertView.setTag(holder);
        } else {
            holder = (UsageViewHolder) convertView.getTag();
        }
        // An exception in bind is only printed, and the row is returned with whatever was already
        // set.
        try {
            holder.bind(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertView;
    }
    
    private String resolveAppName(UsageViewHolder holder, String pkg) {
        String appName = "";

        // A key mapped to null marks a request in flight. The name then stays empty and the icon
        // shows the placeholder.
        if (appMetaCache.containsKey(pkg)) {
            // The placeholder icon is set first and replaced only if the cached metadata is
            // present.
            holder.icon.setImageResource(R.mipmap.avatar);
            AppMetaData remoteApp = appMetaCache.get(pkg);
            if (remoteApp != null) {
                appName = remoteApp.name;
                holder.useTravelAppName.setText(remoteApp.name);
                ImageLoader.loadImageIfValid(remoteApp.icon, holder.icon);
            }
        } else {
            // For an installed package, the local icon and label are used and no request is made.
            ApplicationInfo info = AppPkgInfoUtils.getApplicationInfo(pkg);
            if (info != null) {
                Drawable icon = info.loadIcon(pm);
                if (icon != null) {
                    holder.icon.setImageDrawable(icon);
                }
                appName = info.loadLabel(pm).toString();
            } else {
                // For a package that is not installed, a placeholder and a fixed label are shown
                // while metadata is requested. From then on the cache key exists, so later binds
                // take the first branch.
                holder.icon.setImageResource(R.mipmap.avatar);
                appName = DialogUtil.getString(R.string.uninstall_app_name);
                requestAppMeta(pkg);
            }
        }
        
        return appName;
    }
    
    private void requestAppMeta(String pkg) {
        // Each request carries a single package, so failure cleanup touches only that key.
        List<String> requestList = new ArrayList<>(1);
        requestList.add(pkg);
        AppMetaRequest.request(new Pipe() {
            @Override
            public void handleOutput(Object o) {
                // The output channel is treated as failure and the input channel as success, which
                // carries the metadata list.
                onMetaFailed((String) o);
            }
            
            @Override
            public void handleInput(Object o) {
                onMetaLoaded((List<AppMetaApi.AppMetaData>) o);
            }
            
            public void onMetaLoaded(List<AppMetaApi.AppMetaData> result) {
                for (AppMetaApi.AppMetaData meta : result) {
                    // Entries are stored under each result's app field. The refresh then rebinds
                    // rows, so they pick up the name and icon from the cache.
                    appMetaCache.put(meta.app, meta);
                }
                notifyDataSetChanged();
            }
            
            public void onMetaFailed(String info) {
                for (String pkg : requestList) {
                    // Dropping the key lets the next bind of that package request it again.
                    appMetaCache.remove(pkg);
                }
            }
        }, requestList);
        // The in-flight marker is written after the request is issued.
        appMetaCache.put(pkg, null);
    }
    
    private class UsageViewHolder {
        
        View itemView;
        
        ImageView icon;
        
        LinearLayout travelNavigate;
        
        LinearLayout travel;
        
        TextView useTravel;
        
        TextView useTravelAppName;
        
        LinearLayout useTimeLayout;
        
        TextView useTimeAppName;
        
        TextView useTimeInterval;
        
        View navigate;
        
        View navigateLine;
        
        TextView navigateTime;
        
        public void bind(int position) {
            String pkg = null;
            if (showTotals.get()) {
                travelNavigate.setVisibility(View.GONE);
                travel.setVisibility(View.GONE);
                useTimeLayout.setVisibility(View.VISIBLE);
                navigateTime.setVisibility(View.GONE);
                
                Logs record = totals.get(position);
                pkg = record.pkg;
                // useTime is treated as seconds. Hours appear only when non-zero, and minutes
                // always appear. For example, 3900 gives 1 hour and (3900 / 60) % 60 = 5 minutes,
                // while 300 gives only 5 minutes.
                long hours = record.useTime / 3600;
                String durationText = hours > 0 ? hours + DialogUtil.getString(R.string.hour) : "";
                durationText += (record.useTime / 60) % 60 + DialogUtil.getString(R.string.min);
                useTimeInterval.setText(durationText);
            } else {
                navigateTime.setVisibility(View.VISIBLE);
                // The first row gets a solid node with no connecting line; every later row gets a
                // hollow node and a visible line.
                if (position == 0) {
                    navigateLine.setVisibility(View.INVISIBLE);
                    navigate.setBackgroundResource(R.drawable.app_use_navigate_solid);
                } else {
                    navigate.setBackgroundResource(R.drawable.app_use_navigate_hollow);
                    navigateLine.setVisibility(View.VISIBLE);
                }
                travelNavigate.setVisibility(View.VISIBLE);
                travel.setVisibility(View.VISIBLE);
                useTimeLayout.setVisibility(View.GONE);
                
                Logs record = logs.get(position);
                // The calendar is set to the session's end time, so bindTimeLabel groups rows by
                // the hour the session ended.
                calendar.setTimeInMillis(record.to * 1000L);
                bindTimeLabel(position);
                String timeRange = dateFormat.format(record.from * 1000L)
                    + " - " + dateFormat.format(record.to * 1000L);
                useTravel.setText(timeRange);
                pkg = record.pkg;
            }
            String appName = resolveAppName(this, pkg);
            // The name goes into whichever of the two layouts the mode made visible.
            if (showTotals.get()) {
                useTimeAppName.setText(appName);
            } else {
                useTravelAppName.setText(appName);
            }
            
            // Only parent roles get a click listener.
            if (RoleStore.isParent()) {
                String pkgName = pkg;
                itemView.setOnClickListener(v -> onAppClick(pkgName, v));
            }
        }
        
        private void onAppClick(String pkgName, View v) {
            // The page address is built from the package name, and 8 is passed to WebPageFragment
            // as the page type.
            final String url = "http://kid.example/halo/appintro/" + pkgName;
            new WebPageFragment().replaceFragment(activity, 8, url);
        }
        
        /**
         * The first position bound for an hour owns its label; other positions in that hour show
         * blank. For example, if rows 0 and 1 both end at 9, row 0 shows "9:00" and row 1 shows
         * nothing.
         */
        private void bindTimeLabel(int position) {
            int  hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (!hourSlots.containsKey(hour)) {
                hourSlots.put(hour, position);
            }
            if (hourSlots.get(hour) == position) {
                navigateTime.setText(hour + ":00");
            } else {
                navigateTime.setText("");
            }
        }
        
    }
    
}
