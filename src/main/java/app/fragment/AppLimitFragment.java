/*
 * Explains why an app is blocked. It receives a Bundle through addFragment, holding a string under
 * "k_p_n" (used for the app label and the unlock screen) and an AppAllowsBean under "limit".
 * onCreateView fills in the app name, the allowed duration and time ranges. It then picks the
 * range hint or the duration hint, and colours whichever rule caused the block. When no bean is
 * present, both rules are marked and shown as "no". The unlock view adds an UnlockQrFragment, the
 * confirm button finishes, and a one-time guide overlay can be dismissed for good.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;
import com.velnetec.edu.mate.store.bean.AppAllowsBean;

public class AppLimitFragment extends BaseFragment
{
    private TextView rangeText;
    private TextView maxTimeText;
    private TextView hintHeadText;
    private TextView appNameText;
    private TextView endHintText;
    private TextView userNameText;
    private Bundle arguments;

    @Override
    public void addFragment(@NonNull FragmentManager fm, Object... args)
    {
        super.addFragment(fm, args);

        if (args.length > 0)
        {
            // The first argument must be a Bundle, or the cast throws; without arguments the
            // screen stays unfilled.
            this.arguments = (Bundle) args[0];
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_app_limit, container, false);
        view.setClickable(true);

        this.initViews(view);

        // Without arguments, no text is filled in and the unlock view gets no click handler.
        if (arguments != null)
        {
            String kidName = arguments.getString("k_p_n");
            AppAllowsBean appAllowsBean = arguments.getParcelable("limit");

            appNameText.setText(AppPkgInfoUtils.getAppLabel(kidName));

            if (appAllowsBean != null)
            {
                maxTimeText.setText(appAllowsBean.describeDuration());
                rangeText.setText(appAllowsBean.describeRanges());

                // Blocked by the time ranges: the range hint, with the range text highlighted;
                // otherwise the block comes from the used-up duration, whose text is highlighted.
                if (appAllowsBean.isBlockedByRanges(Clock.currentMillis()))
                {
                    hintHeadText.setText(R.string.app_range_limit_head);
                    endHintText.setText(R.string.app_range_limit_end);
                    // The current time falls outside every allowed range, so the time range text is
                    // highlighted in color1.
                    rangeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                }
                else
                {
                    hintHeadText.setText(R.string.app_use_limit_head);
                    // Formats the allowed hours from durationHours into the duration hint.
                    String hint = String.format(DeviceInfo.getContext().getString(R.string.app_use_limit_end),
                            appAllowsBean.durationHours);
                    endHintText.setText(hint);
                    maxTimeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                }
            }
            else
            {
                // No allow rules at all: both rows are highlighted, and the ban hint replaces the
                // range and duration explanations.
                rangeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                maxTimeText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
                String no = DialogUtil.getString(R.string.no);
                // The localised "no" fills the duration template, while the range row appends it
                // to its label.
                maxTimeText.setText(String.format(DialogUtil.getString(R.string.use_duration), no));
                rangeText.setText(DialogUtil.getString(R.string.allows_range) + no);
                endHintText.setText(R.string.app_limit_bans);
            }

            View v = view.findViewById(R.id.unlock);

            // Adds the unlock QR screen on top, passing the same "k_p_n" string it received.
            v.setOnClickListener(v1 ->
            {
                UnlockQrFragment fragment = new UnlockQrFragment();
                fragment.addFragment(getFragmentManager(), kidName);
            });
        }

        return view;
    }

    private void initViews(View view)
    {
        this.maxTimeText = view.findViewById(R.id.max_time);
        this.rangeText = view.findViewById(R.id.range);
        this.hintHeadText = view.findViewById(R.id.app_limit_hint_head);
        this.appNameText = view.findViewById(R.id.app_limit_app_name);
        this.endHintText = view.findViewById(R.id.app_limit_hint);
        this.userNameText = view.findViewById(R.id.app_limit_user_name);

        this.userNameText.setText(UserConfigStore.getKidName());
        view.findViewById(R.id.app_determine).setOnClickListener(this::onDetermineClick);

        LinearLayout linearLayout = view.findViewById(R.id.unlock_guide);

        // The guide is visible only until it is tapped once. hideGuide records that in
        // UserConfigStore, so later screens keep it hidden.
        if (!UserConfigStore.isUnlockGuideShown())
        {
            linearLayout.setVisibility(View.VISIBLE);
            linearLayout.setOnClickListener(v -> hideGuide(linearLayout, v));
        }
    }

    private void onDetermineClick(View v)
    {
        // Starts finishing the fragment, then closes any DialogUtil dialog.
        this.finishAsync();
        DialogUtil.dismissDialog();
    }

    private static void hideGuide(LinearLayout linearLayout, View v)
    {
        UserConfigStore.markUnlockGuideShown();
        linearLayout.setVisibility(View.GONE);
    }

}
