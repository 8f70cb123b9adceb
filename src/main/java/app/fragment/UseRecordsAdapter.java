/*
 * Builds a usage report list. Four fixed rows come first: usage against the limit, an hourly
 * histogram, three percentage bars and a tab row. One row per record follows, and a footer closes
 * the list. The tab row calls onFirstTab and onSecondTab, which flip durationMode. In duration
 * mode the record rows come from mergedLogs, one per package with times summed and the longest
 * first; otherwise they come from the raw logs list in the order given. setLogs, setTimes and
 * setPercentages feed the data, and a parent can tap a record row to open a web page about that
 * app.
 */
package app.fragment;

import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.UseRecordsApi;

public class UseRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements TabHolder.TabListener {

    private final int TYPE_APP_INFO = 0;
    private final int TYPE_HISTOGRAM = 1;
    private final int TYPE_PERCENTAGE = 2;
    private final int TYPE_NAVIGATE = 3;
    private final int TYPE_FOOTER = 4;
    private final int TYPE_DURATION = 5;
    private final int TYPE_TRAJECTORY = 6;
    /**
     * Four fixed rows plus the footer. With 2 merged logs the count is 7: positions 0 to 3 are
     * fixed, 4 and 5 are records 0 and 1, and 6 is the footer.
     */
    private final int ITEM_OFFSET = 5;
    private List<UseRecordsApi.Logs> logs = new ArrayList<>();
    /**
     * Holds the same Logs objects as logs. The first entry for each package is reused and its
     * useTime carries the total.
     */
    private final List<UseRecordsApi.Logs> mergedLogs = new ArrayList<>();
    private int totalTime = 0;
    private int limitTime = 0;
    private int firstPercent;
    private int secondPercent;
    private int thirdPercent;
    /**
     * Maps an hour of day to the first adapter position whose record ended in that hour. Only that
     * row gets the hour label.
     */
    private final Map<Integer, Integer> hourIndexMap = new ArrayMap<>();
    private final AtomicBoolean durationMode = new AtomicBoolean(true);
    /**
     * Shared and re-set from each record just before getHourIndex reads it, so that order must be
     * kept.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final FragmentManager fragmentManager;

    private LayoutInflater inflater = LayoutInflater.from(DeviceInfo.getContext());

    public UseRecordsAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public int getTotalTime() {
        return totalTime;
    }

    public int getLimitTime() {
        return limitTime;
    }

    public void setLogs(List<UseRecordsApi.Logs> logs) {
        hourIndexMap.clear();
        mergedLogs.clear();
        this.logs.clear();
        // A null or empty list clears everything and leaves only the four fixed rows and the
        // footer.
        if (logs != null && !logs.isEmpty()) {
            this.logs.addAll(logs);
            this.mergedLogs.addAll(groupByPackage(logs));
        }
        notifyDataSetChanged();
    }

    public void setTimes(int total, int limit) {
        totalTime = total;
        limitTime = limit;
        // Position 0 is always the usage row, so only that row is refreshed.
        notifyItemChanged(0);
    }

    public void setPercentages(long first, long second, long third) {
        // The values are narrowed to int with a plain cast.
        firstPercent = (int) first;
        secondPercent = (int) second;
        thirdPercent = (int) third;
        notifyItemChanged(2);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_APP_INFO) {
            View view = inflater.inflate(R.layout.app_use_c_info, parent, false);
            return new UseLevelHolder(view);
        }

        if (viewType == TYPE_HISTOGRAM) {
            View view = inflater.inflate(R.layout.app_use_histogram, parent, false);
            return new HourlyChartHolder(view);
        }

        if (viewType == TYPE_PERCENTAGE) {
            View view = inflater.inflate(R.layout.app_use_percentage, parent, false);
            return new UsagePercentHolder(view);
        }

        if (viewType == TYPE_NAVIGATE) {
            // The tab row's TabLayout needs the activity's AppCompat theme, which the application
            // context does not carry.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_use_navigate, parent, false);
            return new TabHolder(view, inflater, this);
        }

        if (viewType == TYPE_FOOTER) {
            View view = inflater.inflate(R.layout.fragment_home_footer, parent, false);
            return new EmptyStateHolder(view);
        }

        // Types 5 and 6 both reach this point, and the layout follows the current mode. Because
        // the mode also decides the view type, the holder always matches the type it is bound as.
        if (durationMode.get()) {
            View view = inflater.inflate(R.layout.app_use_duration, parent, false);
            return new AppUsageHolder(view);
        }

        View view = inflater.inflate(R.layout.app_use_trajectory, parent, false);
        return new TravelRecordHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_APP_INFO:
                ((UseLevelHolder) holder).bindDuration(totalTime, limitTime);
                break;
            case TYPE_HISTOGRAM:
                ((HourlyChartHolder) holder).bindLogs(logs);
                break;
            case TYPE_PERCENTAGE:
                ((UsagePercentHolder) holder).setBarValues(firstPercent, secondPercent, thirdPercent);
                break;
            // Nothing to bind here, because the tab holder is wired to this adapter when it is
            // created.
            case TYPE_NAVIGATE:
                TabHolder tabHolder = (TabHolder) holder;
                break;
            case TYPE_FOOTER:
                ((EmptyStateHolder) holder).updateEmptyState(logs.isEmpty(), durationMode.get());
                break;
            case TYPE_DURATION: {
                AppUsageHolder appUsageHolder = (AppUsageHolder) holder;
                int logPosition = getLogPosition(position);
                UseRecordsApi.Logs logs1 = mergedLogs.get(logPosition);
                bindAppClick(appUsageHolder.itemView, logs1.pkg);
                appUsageHolder.bind(logs1);
                break;
            }
            case TYPE_TRAJECTORY: {
                TravelRecordHolder recordHolder = (TravelRecordHolder) holder;
                int logPosition = getLogPosition(position);
                UseRecordsApi.Logs logs1 = logs.get(logPosition);
                bindAppClick(recordHolder.itemView, logs1.pkg);
                // Record times are in seconds. For example, to = 3600 becomes 3,600,000 ms, and
                // the hour is then read in the device time zone.
                calendar.setTimeInMillis(((long) logs1.to * 1000));
                recordHolder.bind(logs1, logPosition == 0, getHourIndex(position));
                break;
            }
        }
    }

    private void bindAppClick(View itemView, String pkg) {
        // Only parents get a click handler on record rows.
        if (RoleStore.isParent()) {
            itemView.setOnClickListener(view -> openAppIntro(pkg, view));
        }
    }

    private void openAppIntro(String pkg, View view) {
        // The package name is appended to a fixed app-intro address and shown through
        // WebPageFragment.
        String url = "http://apps.vendor.example/halo/appintro/" + pkg;
        final WebPageFragment web = new WebPageFragment();
        web.replaceFragment(fragmentManager, new Object[]{8, url});
    }

    @Override
    public int getItemCount() {
        return durationMode.get() ? mergedLogs.size() + ITEM_OFFSET : logs.size() + ITEM_OFFSET;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_APP_INFO;
        }
        if (position == 1) {
            return TYPE_HISTOGRAM;
        }
        if (position == 2) {
            return TYPE_PERCENTAGE;
        }
        if (position == 3) {
            return TYPE_NAVIGATE;
        }
        // Checked after the four fixed positions, so with no records position 4 is the footer.
        if (getItemCount() == position + 1) {
            return TYPE_FOOTER;
        }
        return durationMode.get() ? TYPE_DURATION : TYPE_TRAJECTORY;
    }

    @Override
    public void onFirstTab() {
        durationMode.set(true);
        notifyDataSetChanged();
    }

    @Override
    public void onSecondTab() {
        durationMode.set(false);
        notifyDataSetChanged();
    }

    private int getHourIndex(int position) {
        // The first position that binds a given hour claims it. Later rows of that hour return -1
        // and so carry no hour label. The map is cleared only in setLogs.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (!hourIndexMap.containsKey(hour)) {
            hourIndexMap.put(hour, position);
        }
        if (hourIndexMap.get(hour) == position) {
            return hour;
        }
        return -1;
    }

    private List<UseRecordsApi.Logs> groupByPackage(List<UseRecordsApi.Logs> source) {
        Map<String, UseRecordsApi.Logs> map = new ArrayMap<>();
        for (UseRecordsApi.Logs logs : source) {
            // The first record of a package becomes the merged entry, and later records of that
            // package only add their duration to it. The incoming objects are changed in place.
            if (map.containsKey(logs.pkg)) {
                UseRecordsApi.Logs existing = map.get(logs.pkg);
                existing.useTime += logs.duration();
                map.put(logs.pkg, existing);
            } else {
                logs.useTime = logs.duration();
                map.put(logs.pkg, logs);
            }
        }
        List<UseRecordsApi.Logs> collection = new ArrayList<>(map.values());
        // Sorts by useTime in descending order. Collections.sort is stable, so ties keep the map's
        // iteration order, which is not the insertion order.
        Collections.sort(collection, (logs1, logs2) -> UseRecordsAdapter.compareUseTime(logs1, logs2));
        return collection;
    }

    private static int compareUseTime(UseRecordsApi.Logs logs1, UseRecordsApi.Logs logs2) {
        try {
            return Long.compare(logs2.useTime, logs1.useTime);
        } catch (Throwable e) {
            // ignore
        }
        return 0;
    }

    private int getLogPosition(int position) {
        if (3 < position) {
            // Subtracts the four fixed rows: position 4 maps to record 0. Positions 3 and below
            // map to 0.
            return position - UseRecordsAdapter.this.ITEM_OFFSET + 1;
        }
        return 0;
    }
}
