/*
 * Draws a 24-bar chart of usage per hour of day from usage logs. bindLogs styles the chart and
 * both axes, then calls buildChartData. That method groups log durations by the local hour of each
 * log's start, builds one bar per hour in whole minutes capped at 60, and attaches the data to the
 * chart. The largest hourly total it returns then sizes the left axis. The Calendar field is
 * reused for every log.
 */
package app.fragment;

import android.support.v7.widget.RecyclerView;
import android.util.ArrayMap;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.gardatia.cloudphone.R;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.UseRecordsApi;

public class HourlyChartHolder extends RecyclerView.ViewHolder {
    private static final String HIST_TAG = "HistHolder";

    /**
     * Converts each log's start time to an hour of day in the default time zone.
     */
    private final Calendar calendar = Calendar.getInstance();
    private final BarChart chart;

    public HourlyChartHolder(View itemView) {
        super(itemView);
        chart = (BarChart) itemView.findViewById(R.id.h_bar_chart);
    }

    public void bindLogs(List<UseRecordsApi.Logs> logs) {
        chart.getDescription().setEnabled(false);

        chart.setPinchZoom(true);
        chart.setScaleEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDrawBarShadow(false);
        chart.setDrawGridBackground(false);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        // Forces exactly five evenly spaced labels on the x axis.
        xAxis.setLabelCount(5, true);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Forced label positions can fall between bars, so the value is rounded to the
                // nearest whole hour before the unit is appended.
                int intV = Math.round(value);
                return intV + DialogUtil.getString(R.string.spot);
            }
        });

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);

        leftAxis = chart.getAxisLeft();

        // Runs before the axis maximum is set, and attaches the bar data to the chart as a side
        // effect.
        long maxHour = buildChartData(24, logs);
        // The largest hourly total is turned into minutes, rounded down to a multiple of ten, and
        // raised by ten. For example, 1500 gives 1500/60 = 25, then 25/10*10 = 20, then 20+10 =
        // 30. The cap of 60 matches the per-bar cap. Because buildChartData never returns less
        // than 10, the smallest maximum is 0+10 = 10.
        int maxY = (int) (maxHour / 60 / 10 * 10 + 10);
        maxY = Math.min(maxY, 60);

        leftAxis.setAxisMaximum((float) maxY);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setLabelCount(5);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Returns an empty label at zero so the baseline stays unlabelled.
                int i = Math.round((int) value);
                if (i == 0) {
                    return "";
                }

                return i + DialogUtil.getString(R.string.branch);
            }
        });

        chart.getLegend().setEnabled(false);

        chart.setFitBars(true);
    }

    /**
     * Returns the largest per-hour sum of duration(), in the same units the bars divide by 60.
     */
    private long buildChartData(int hour, List<UseRecordsApi.Logs> logs) {
        ArrayList<BarEntry> values = new ArrayList<>();

        ArrayMap<Integer, Long> map = new ArrayMap<>();
        // The floor of 10 keeps the return value positive when logs is empty or every sum is
        // smaller.
        long historyMax = 10;
        for (UseRecordsApi.Logs value : logs) {
            // from is in seconds since the epoch, hence the factor 1000.
            long time = value.from * 1000L; // ms
            calendar.setTimeInMillis(time);

            int h = calendar.get(Calendar.HOUR_OF_DAY);
            long duration;

            ZLog.c(HIST_TAG, "hour" + h + "mCalendar" + calendar.getTimeInMillis());

            // Logs starting in the same hour add up. A log counts entirely toward its start hour
            // even if it runs into the next one.
            if (map.containsKey(h)) {
                duration = map.get(h) + value.duration();
            } else {
                duration = value.duration();
            }

            map.put(h, duration);

            if (historyMax < duration) {
                historyMax = duration;
            }
        }

        // One bar an hour, from hour 0 to hour-1.
        for (int i = 0; i < hour; i++) {
            long d = 0;
            if (map.containsKey(i)) {
                d = map.get(i);
                // Integer division drops partial minutes, so 150 becomes 2.
                d /= 60;
            }
            int v = (int) d;

            // Caps each bar at 60, so one hour never shows more than the left axis can reach.
            values.add(new BarEntry(i, Math.min(v, 60)));
        }

        BarDataSet set = new BarDataSet(values, "Data Set");
        set.setColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));

        set.setDrawValues(false);

        BarData data = new BarData(set);

        chart.setData(data);

        // Redraws the chart with the new data.
        chart.invalidate();

        return historyMax;
    }
}
