/*
 * Shows a suspended screen telling the user that an app is limited, filled from an AppAllowsBean
 * and the package name passed to setAppInfo. It plugs into SuspensionView by supplying createView,
 * bindViews, bindData and onHidden. An UnlockView presenter handles the unlock button and hides
 * this view through refresh when it calls back. packageName must be set before bindData runs,
 * because bindData reads it for the app label and the unlock click passes it on. Once the view is
 * showing, a delayed DialogUtil.dismiss is queued and MdmHelper is told which package was limited.
 */
package com.velnetec.edu.mate.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;
import com.velnetec.edu.mate.mdm.MdmHelper;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;

import app.fragment.Clock;
import app.fragment.DeviceInfo;
import app.fragment.DialogUtil;
import app.fragment.TaskExecutor;
import app.fragment.UserConfigStore;

/**
 * App use limit
 */
public class AppLimitView extends SuspensionView<AppAllowsBean> {


    private TextView maxTimeText;

    private TextView rangeText;

    private TextView hintText;

    private TextView hintHeadText;

    private TextView appNameText;

    private String packageName;

    /**
     * Created once per view with refresh as its callback, so the unlock flow can close this
     * screen; onHidden hides the presenter in turn.
     */
    private final UnlockView presenter;

    public AppLimitView() {
        presenter = new UnlockView(this::refresh);
    }

    private void refresh() {
        hide();
    }

    @Override
    protected void bindData(AppAllowsBean info) {
        // The label comes from packageName, not from info, so it is set even when info is null.
        appNameText.setText(AppPkgInfoUtils.getAppLabel(packageName));
        if (info != null) {
            maxTimeText.setText(info.describeDuration());
            rangeText.setText(info.describeRanges());
            // Outside every allowed range the range text is drawn in color1 and the duration in
            // color3; inside a range the two colors swap and the hint names the hour limit.
            if (info.isBlockedByRanges(Clock.now())) {
                hintHeadText.setText(R.string.app_range_limit_head);
                hintText.setText(R.string.app_range_limit_end);
                rangeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                maxTimeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color3));
            } else {
                rangeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color3));
                maxTimeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                hintHeadText.setText(R.string.app_use_limit_head);
                // durationHours is boxed and substituted into the app_use_limit_end format string.
                hintText.setText(String.format(DeviceInfo.getContext().getString(R.string.app_use_limit_end), Integer.valueOf(info.durationHours)));
            }
        } else {
            // With no bean, both texts use color1 and show the "no" wording, and the hint switches
            // to the ban message.
            rangeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
            maxTimeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
            maxTimeText.setText(String.format(DialogUtil.getString(R.string.use_duration), DialogUtil.getString(R.string.no)));
            rangeText.setText(DialogUtil.getString(R.string.allows_range) + DialogUtil.getString(R.string.no));
            hintText.setText(R.string.app_limit_bans);
        }
    }

    @Override
    protected View createView() {
        return View.inflate(DeviceInfo.getContext(), R.layout.activity_app_limit, null);
    }


    /**
     * Synchronized so that two callers cannot interleave the packageName assignment with show().
     */
    public synchronized void setAppInfo(AppAllowsBean appInfo, String pkgName) {
        packageName = pkgName;
        show(appInfo);
        // Follow-up work runs only if show actually left the view showing. The dismiss waits 300
        // ms on TaskExecutor and targets a static method, so the posted task holds no reference to
        // this view.
        if (isShowing()) {
            TaskExecutor.getInstance().postDelayed(AppLimitView::detachView, 300L);
            MdmHelper.onAppLimitShown(packageName);
        }
    }

    private static void detachView() {
        DialogUtil.dismiss();
    }


    @Override
    protected void bindViews(View contentView) {
        maxTimeText = contentView.findViewById(R.id.max_time);
        rangeText = contentView.findViewById(R.id.range);
        hintText = contentView.findViewById(R.id.app_limit_hint);
        hintHeadText = contentView.findViewById(R.id.app_limit_hint_head);
        appNameText = contentView.findViewById(R.id.app_limit_app_name);

        LinearLayout linearLayout = contentView.findViewById(R.id.unlock_guide);
        // The guide appears until the user taps it once, and that tap stores the flag so later
        // inflations skip it. When the flag is already set, the guide keeps the visibility it was
        // inflated with.
        boolean guideShown = UserConfigStore.isUnlockGuideShown();
        if (!guideShown) {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(v -> hideGuide(linearLayout,v));
        }
        contentView.findViewById(R.id.app_determine).setOnClickListener(this::onConfirmClick);
        contentView.findViewById(R.id.unlock).setOnClickListener(this::onUnlockClick);
        TextView name = contentView.findViewById(R.id.app_limit_user_name);
        name.setText(UserConfigStore.getKidName());
    }

    private static void hideGuide(LinearLayout layout,View v) {
        UserConfigStore.markUnlockGuideShown();
        layout.setVisibility(View.GONE);
    }

    private void onConfirmClick(View v) {
        hide();
        DialogUtil.dismiss();
    }

    private void onUnlockClick(View v) {
        presenter.show(packageName);
    }

    @Override
    protected void onHidden() {
        // The presenter is hidden before the base class runs its own hidden handling.
        presenter.hide();
        super.onHidden();
    }


}
