/*
 * Shows one day's app usage for an unbound device by reading usage from the device itself on a
 * background thread instead of asking the server. loadUsage runs an AsyncTask that loads the day's
 * time range through AppUsageStats and turns each bean into a Logs entry. It then fills the list
 * and the hour and minute counts and requests app metadata to compute the study, game and other
 * percentages. finishActivity loads today and onDateSelected loads the chosen day. Each call
 * cancels the previous task, and the metadata callback ignores replies for a task that has been
 * replaced.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.ArrayMap;

import com.velnetec.edu.mate.devices_apps.AppUsageBean;
import com.velnetec.edu.mate.devices_apps.AppUsageStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.AppMetaApi;
import retrofit.UseRecordsApi;

public class AppRecordsUnbindFragment extends AppUseRecordsFragment {
    private static final String TAG12 = "AppRecordsUnbindFragment";

    /**
     * The latest load. It is replaced on every loadUsage call, and the metadata callback compares
     * against it to drop stale replies.
     */
    private AsyncTask<Void, Void, List<AppUsageBean>> loadTask;

    @Override
    protected void finishActivity() {
        super.finishActivity();
        // Always loads today here, whatever day was selected before.
        loadUsage(Clock.now());
    }

    @SuppressLint("StaticFieldLeak")
    private void loadUsage(long value) {
        showProgress();

        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the older task's
        // showUsage never runs once a newer load starts.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        // The task holds the fragment until it finishes. onPostExecute still checks isAdded() before it
        // touches any views.
        loadTask = new AsyncTask<Void, Void, List<AppUsageBean>>() {
            @Override
            protected List<AppUsageBean> doInBackground(Void... args) {
                return queryUsage(args);
            }

            @Override
            protected void onPostExecute(List<AppUsageBean> result) {
                showUsage(result);
            }

            protected List<AppUsageBean> queryUsage(Void... args) {
                long beginTime;
                long endTime;
                // Today uses the Clock today bounds; any other day uses the bounds of the day that
                // contains value.
                if (Clock.isToday(value)) {
                    beginTime = Clock.startOfToday();
                    endTime = Clock.endOfToday();
                } else {
                    beginTime = Clock.startOfDay(value);
                    endTime = Clock.endOfDay(value);
                }

                return AppUsageStats.load(null, beginTime, endTime);
            }

            protected void showUsage(
                    List<AppUsageBean> list) {
                List<UseRecordsApi.Logs> _list = new ArrayList<>();
                List<String> topN = new ArrayList<>();

                // Progress is hidden before the empty check, so an empty day also ends the
                // spinner. In that case the counts and stats are not updated.
                hideProgress();
                if (list == null || list.isEmpty()) {
                    setLogs(_list);
                    return;
                }

                long total = 0;
                // Beans are read from last to first. Each bean's toString() is parsed as Logs
                // JSON, only isApp() entries are kept, and each package goes into topN once.
                for (int i = list.size() - 1; i >= 0; i--) {
                    AppUsageBean bean = list.get(i);
                    UseRecordsApi.Logs logs =
                            JsonUtils.fromJson(bean.toString(), UseRecordsApi.Logs.class);
                    if (logs.isApp()) {
                        _list.add(logs);
                        total += logs.duration();
                        if (!topN.contains(logs.pkg)) {
                            topN.add(logs.pkg);
                        }
                    }
                }

                if (!isAdded()) {
                    return;
                }

                setLogs(_list);

                // Splits total as seconds: 3725 gives hour 1 and mins (3725 - 3600) / 60 = 2, and
                // the leftover 5 seconds are dropped.
                int hour = (int) (total / 3600);
                int mins = (int) ((total - (hour * 3600)) / 60);
                updateCounts(hour, mins);

                final long finalTotal = total;
                // Captured so the metadata callback can tell whether a later loadUsage has
                // replaced this task.
                final AsyncTask<Void, Void, List<AppUsageBean>> self = this;
                AppMetaRequest.request(new Pipe<List<AppMetaApi.AppMetaData>, String>() {
                    @Override
                    public void handleOutput(String value) {
                        handleText(value);
                    }

                    @Override
                    public void handleInput(List<AppMetaApi.AppMetaData> value) {
                        applyAppMeta(value);
                    }

                    public void applyAppMeta(List<AppMetaApi.AppMetaData> value) {
                        if (!isAdded() || loadTask != self) {
                            return;
                        }

                        Map<String, Integer> ret = new ArrayMap<>();
                        for (AppMetaApi.AppMetaData item : value) {
                            ret.put(item.app, item.type);
                        }

                        // type 3 counts as study time, type 2 as game time, type 1 is not counted
                        int study = 0;
                        int game = 0;
                        for (UseRecordsApi.Logs logs : _list) {
                            try {
                                // A package missing from ret unboxes null and throws. The catch
                                // skips that record, so its time ends up in other.
                                int type = ret.get(logs.pkg);
                                if (type == 1) {
                                    logs.duration();
                                    continue;
                                }
                                if (type == 3) {
                                    study += logs.duration();
                                    continue;
                                }

                                if (type == 2) {
                                    game += logs.duration();
                                }
                            } catch (Exception ex) {
                            }
                        }

                        // This is an integer percentage that rounds down. For example, 900 of 3600
                        // gives 25. With no app time the stats are left at their zeros.
                        if (finalTotal == 0) {
                            return;
                        }
                        long studyD = study * 100 / finalTotal;
                        long gameD = game * 100 / finalTotal;

                        // Other is whatever study and game leave of 100, so it also holds type 1
                        // time, unmatched packages and rounding loss. For example, 25 and 33 leave
                        // 42, and a sum above 100 is clamped to 0.
                        long otherD = Math.max(100 - studyD - gameD, 0);

                        updateStats(studyD, gameD, otherD);
                    }

                    public void handleText(String value) {

                    }
                }, topN);
            }
        };

        loadTask.execute();
    }

    @Override
    public void onDateSelected(long value) {
        super.onDateSelected(value);
        loadUsage(value);
    }
}
