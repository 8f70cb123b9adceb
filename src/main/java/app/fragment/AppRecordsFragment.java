/*
 * Shows one day's app usage for a bound device by asking the server for records, then splitting
 * the time into study, game and other shares. Server replies arrive through the Pipe methods:
 * handleInput passes the JSON to parseUsage, which fills the list and the hour and minute counts
 * and then requests app metadata for the distinct packages to compute the percentages. Reloads
 * start from visibility, date changes, date selection and finishActivity. Parents also get a QR
 * scanner whose result opens either a web page or a bind screen. parseUsage can raise a reminder
 * dialog at most once a day when upts lies a full day or more in the past.
 */
package app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.gardatia.cloudphone.R;
import com.gardatia.emm.framework.flux.Flux;
import com.gardatia.emm.framework.flux.RemoteResultTask;
import com.yanzhenjie.permission.AndPermission;
import com.yzq.zxinglibrary.android.CaptureActivity;
import com.yzq.zxinglibrary.bean.ZxingConfig;
import com.velnetec.edu.mate.qrcode.QRBean;
import com.velnetec.edu.mate.qrcode.QRSrcCreateUtils;
import com.velnetec.edu.mate.store.UploadStore;
import com.velnetec.edu.mate.view.SafeDialog;
import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.AppMetaApi;
import retrofit.UseRecordsApi;

/**
 * Bound-device variant. Records are fetched from the server for the day held in dateMillis, then
 * classified using app metadata.
 */
public class AppRecordsFragment extends AppUseRecordsFragment implements Pipe<String, String> {
    private static final String TAG11 = "AppRecordsFragment";

    /**
     * Kept so that a later load cannot stack a second dialog while one is open, and so that the
     * button handlers can dismiss it.
     */
    private SafeDialog timeoutDialog;
    /**
     * The request helper reports back to this fragment through handleInput and handleOutput and is
     * cancelled in onDestroyView.
     */
    private UseRecordsRequest presenter = new UseRecordsRequest(this);

    /**
     * Output path of the request: the string is ignored and only the progress bar is hidden, so
     * the list and stats keep their earlier values.
     */
    @Override
    public void handleOutput(String value) {
        hideLoading(value);
    }

    /**
     * Input path of the request: the string is treated as the records JSON.
     */
    @Override
    public void handleInput(String value) {
        onRecordsLoaded(value);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Reloads every time the page becomes visible, for the day in dateMillis. Unlike the other
        // reload paths, it does not show the progress bar first.
        if (isVisibleToUser) {
            presenter.queryUseRecords(dateMillis.get());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * A parent with no children gets no query and no progress bar. Non-parents first go through
     * Flux.handleForCallback on UploadStore and query from both onSuccess and onError, so the
     * records load whichever way that step ends.
     */
    private void resetStats() {
        if (RoleStore.isParent()) {
            if (GuideStore.hasChildren()) {
                showProgress();
                queryRecords();
            }
        } else {
            showProgress();
            Flux.handleForCallback(UploadStore.class, new RemoteResultTask() {
                @Override
                public void onSuccess(Object result) {
                    queryRecords();
                }

                @Override
                public void onError(Throwable error) {
                    queryRecords();
                }
            }, 1);
        }
    }

    private void queryRecords() {
        presenter.queryUseRecords(dateMillis.get());
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void finishActivity() {
        super.finishActivity();
        // Reloads only while attached, because resetStats shows progress and starts requests.
        if (isAdded()) {
            resetStats();
        }
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        View scan = view.findViewById(R.id.scan);

        // Only parents see the scan button. For others it keeps the layout's visibility and gets
        // no click handler.
        if (RoleStore.isParent()) {
            scan.setVisibility(View.VISIBLE);
            scan.setOnClickListener((it) -> onAddChildrenClick(it));
        }
    }

    /**
     * Without a parent login this routes to the permission screen instead of scanning. Otherwise
     * it asks for camera and storage access, opens the scanner from onGranted and shows a toast
     * from onDenied.
     */
    private void onAddChildrenClick(View view) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!GuideStore.isParentLogin()) {
            FragmentRouter.navigateToPermission(getFragmentManager(), 0);
            return;
        }

        AndPermission.with(this)
                .permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
                .onGranted(data -> startScanner(activity, data))
                .onDenied(AppRecordsFragment::onPermissionDenied)
                .start();
    }

    /**
     * The scan result comes back to onActivityResult under RequestCodes.SCAN_CODE, and the text is
     * read there from the "codedContent" extra.
     */
    private void startScanner(Activity activity, List data) {
        Intent intent = new Intent(activity, CaptureActivity.class);
        ZxingConfig config = new ZxingConfig();
        config.setPlayBeep(true);
        intent.putExtra("zxingConfig", config);
        startActivityForResult(intent, RequestCodes.SCAN_CODE);
    }

    /**
     * Static, so it takes its context from DeviceInfo rather than from the fragment.
     */
    private static void onPermissionDenied(List data) {
        ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.no_camera_p);
    }

    /**
     * Any date change re-queries with dateMillis, not with the passed time.
     */
    @Override
    protected void dateChanged(long time) {
        queryRecords();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored with no message. With RESULT_OK, every case
        // that does not return early ends in the scan_error toast at the bottom, including an
        // empty scan and another request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCodes.SCAN_CODE) {
                if (data == null) {
                    DialogUtil.showToast(getActivity(), R.string.scan_error);
                    return;
                }

                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    DialogUtil.showToast(getActivity(), R.string.scan_error);
                    return;
                }

                String result = bundle.getString("codedContent");
                ZLog.c(TAG11, result);
                if (!TextUtils.isEmpty(result)) {

                    // Scans that contain the halo prefix are routed as web pages before any
                    // decoding; everything else is treated as Base64.
                    if (result.contains("http://kid.appvendor.example/halo/")) {
                        handleHaloCode(result);
                        return;
                    }

                    // An empty decode result shows scan_error_no_chi. Decoded text that lacks the
                    // app's package name is dropped with no message.
                    result = QRSrcCreateUtils.base64Decode(result);
                    if (TextUtils.isEmpty(result)) {
                        DialogUtil.showToast(getActivity(), R.string.scan_error_no_chi);
                    } else {
                        ZLog.c(TAG11, result);
                        if (result.contains(DeviceInfo.getPackageName2())) {
                            handleBindCode(result);
                        }
                    }
                    return;
                }
            }

            DialogUtil.showToast(getActivity(), R.string.scan_error);
        }
    }

    /**
     * Only a bean whose op is "bind" opens ParentBindFragment with that bean; any other op does
     * nothing.
     */
    private void handleBindCode(String qrBeanStr) {
        if (!isAdded()) {
            return;
        }

        QRBean qrBean = QRSrcCreateUtils.parseQrBean(qrBeanStr);
        if ("bind".equals(qrBean.op)) {
            ParentBindFragment bindFragment = new ParentBindFragment();
            bindFragment.replaceFragment(getFragmentManager(), qrBean);
        }
    }

    /**
     * The exact prefix picks the first extra passed to WebPageFragment: 6 for audit and 7 for
     * mandev. A URL that contains the halo prefix but starts with neither opens nothing.
     */
    private void handleHaloCode(String qrBeanStr) {
        if (qrBeanStr.startsWith("http://kid.appvendor.example/halo/audit/")) {
            Object[] extra = new Object[]{6, qrBeanStr};
            new WebPageFragment().replaceFragment(getFragmentManager(), extra);
        } else if (qrBeanStr.startsWith("http://kid.appvendor.example/halo/mandev/")) {
            Object[] extra = new Object[]{7, qrBeanStr};
            new WebPageFragment().replaceFragment(getFragmentManager(), extra);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels the request before the views are torn down. parseUsage and the metadata callback
        // still check isAdded() for anything that arrives later.
        presenter.cancel();
        super.onDestroyView();
    }

    public void onRecordsLoaded(String json) {
        parseUsage(json);
    }

    public void hideLoading(String error) {
        hideProgress();
    }

    /**
     * Progress is hidden first, so empty or unparseable replies also end the spinner.
     */
    private void parseUsage(String json) {
        hideProgress();
        if (TextUtils.isEmpty(json)) {
            return;
        }

        UseRecordsApi.UseRecordsApiResult recordsApiResult =
                JsonUtils.fromJson(json, UseRecordsApi.UseRecordsApiResult.class);
        if (recordsApiResult == null || recordsApiResult.data == null) {
            return;
        }

        String value = recordsApiResult.data.logs;
        // upts is multiplied by 1000 before the reminder check. A value of 0 skips the dialog.
        showTimeoutDialog(recordsApiResult.data.upts * 1000L);
        List<UseRecordsApi.Logs> list = new ArrayList<>();
        // An empty logs string clears the list but returns before updateCounts and updateStats,
        // which keep their previous values.
        if (TextUtils.isEmpty(value)) {
            setLogs(list);
            return;
        }

        // logs holds one JSON object per line. The loop walks from the last line to the first, so
        // the list ends up in reverse line order. It keeps only entries where isApp() is true and
        // adds each package to topN once for the metadata request.
        String[] array = value.split("\n");
        long total = 0;
        List<String> topN = new ArrayList<>();
        for (int i = array.length - 1; i >= 0; i--) {
            String field = array[i];
            UseRecordsApi.Logs uses = JsonUtils.fromJson(field, UseRecordsApi.Logs.class);
            if (uses.isApp()) {
                list.add(uses);
                total += uses.duration();
                if (!topN.contains(uses.pkg)) {
                    topN.add(uses.pkg);
                }
            }
        }

        // The fragment may have been detached during parsing, so views are touched only after this
        // check.
        if (!isAdded()) {
            return;
        }

        setLogs(list);

        // total is split as seconds into whole hours and leftover minutes, and leftover seconds
        // are dropped. For example, 7384 gives hour 2 and min (7384 - 7200) / 60 = 3.
        int hour = (int) (total / 3600);
        int min = (int) ((total - (hour * 3600)) / 60);
        updateCounts(hour, min);

        final long finalTotal = total;
        // The day is captured now, so a metadata reply that arrives after a date switch can be
        // recognised and dropped.
        final long day = dateMillis.get();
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
                // Drops the reply if the fragment is detached or the user moved to another day
                // while the metadata was loading.
                if (!isAdded() || day != dateMillis.get()) {
                    return;
                }

                // Maps each package to its type. A package listed twice keeps its last type.
                Map<String, Integer> ret = new ArrayMap<>();
                for (AppMetaApi.AppMetaData item : value) {
                    ret.put(item.app, item.type);
                }

                // type 3 counts as study time, type 2 as game time, type 1 is not counted
                int study = 0;
                int game = 0;
                for (UseRecordsApi.Logs logs : list) {
                    try {
                        // A package with no metadata makes ret.get return null, and unboxing that
                        // throws. The catch then skips the record, so its time ends up in other.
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

                // These are integer percentages, so they round down. For example, study 1800 of
                // total 7200 gives 25. Other takes the remainder and is clamped at 0. A finalTotal
                // of 0, which happens when no app records are found, gives 0 for study and game.
                long studyD = finalTotal == 0 ? 0 : study * 100 / finalTotal;
                long gameD = finalTotal == 0 ? 0 : game * 100 / finalTotal;

                long otherD = Math.max(100 - studyD - gameD, 0);

                updateStats(studyD, gameD, otherD);
            }

            // Output path of the metadata request. Nothing is done, so the shares keep their
            // earlier values.
            public void handleText(String value) {

            }
        }, topN);
    }

    /**
     * The dialog is shown only to parents, only when upts is nonzero and a full Clock.DAY_MILLIS
     * has passed since it, and not again on a day when confirm was pressed.
     */
    private void showTimeoutDialog(long upts) {
        if (upts == 0) {
            return;
        }

        if (!RoleStore.isParent()) {
            return;
        }

        long now = Clock.now();
        // Integer division gives 0 for any gap shorter than a day and a negative value when upts
        // is later than now; both return. A gap of 1.5 days gives 1, so the checks continue.
        if ((now - upts) / Clock.DAY_MILLIS <= 0) {
            return;
        }

        // 记住
        long value = GuideStore.getTimeoutRemember();
        // A confirm press earlier today keeps the dialog hidden until the day changes. Cancel
        // stores nothing, so the dialog can reappear on the next load.
        if (Clock.isToday(value)) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (timeoutDialog != null && timeoutDialog.isShowing()) {
            return;
        }

        timeoutDialog = new SafeDialog(activity, R.style.common_dialog1);
        timeoutDialog.setContentView(R.layout.timeout_hint_dialog);
        timeoutDialog.findViewById(R.id.confirm).setOnClickListener((it) -> onShareClick(it));
        timeoutDialog.findViewById(R.id.cancel).setOnClickListener((it) -> onCancelClick(it));
        timeoutDialog.show();
    }

    /**
     * Records the current time, which the isToday check reads on later loads.
     */
    private void onShareClick(View it) {
        timeoutDialog.dismiss();
        GuideStore.setTimeoutRemember(Clock.now());
    }

    private void onCancelClick(View it) {
        timeoutDialog.dismiss();
    }

    /**
     * Shows progress and queries the chosen day directly with value rather than reading
     * dateMillis.
     */
    @Override
    public void onDateSelected(long value) {
        super.onDateSelected(value);
        showProgress();
        presenter.queryUseRecords(value);
    }

}
