/*
 * Builds a card of a child's device usage for one day and shares a screenshot of it to WeChat chat
 * or Moments. replaceFragment receives the hours, minutes and day timestamp before the view is
 * created. onCreateView binds the views and fills in name, avatar, device name, date label and
 * usage time; the usage time also picks a title image and text by hour band. Sharing checks for
 * the WeChat package, then renders the whole scroll view into a bitmap. Back, cancel and any pause
 * all remove the fragment.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.devices_apps.AppPkgInfoUtils;
import com.velnetec.edu.mate.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ShareFragment extends BaseFragment {

    // 小时
    private int hours;
    // 分钟
    private int minutes;
    private long dateMillis;
    private ScrollView scrollView;
    private TextView childName;
    private TextView timeText;
    private TextView usedTimeText;
    private ImageView titleImage;
    private ImageView qrImage;
    private TextView deviceName;
    private CircleImageView avatarImage;
    private TextView titleDesc;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtil.getString(R.string.notify_data_format), Locale.getDefault());
    private final SimpleDateFormat timeFormat = new SimpleDateFormat(DialogUtil.getString(R.string.notify_data_format1), Locale.getDefault());

    public ShareFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_share, container, false);
        view.setClickable(true);
        bindViews(view);
        finishActivity();
        return view;
    }

    @Override
    public void replaceFragment(FragmentManager fragmentManager, Object... args) {
        super.replaceFragment(fragmentManager, args);
        // All three arguments must be present: hours and minutes as Integer, and the day as a Long
        // millisecond timestamp.
        hours = (int) args[0];
        minutes = (int) args[1];
        dateMillis = (long) args[2];
    }

    @SuppressLint("SetTextI18n")
    private void finishActivity() {
        childName.setText(UserConfigStore.getKidName());
        ImageLoader.load(UserConfigStore.getChildrenImg(), avatarImage);
        deviceName.setText(DeviceInfo.getDeviceName());
        // For today the label shows the current time in one format. For any other day it shows the
        // stored date in a second format, followed by the all-day suffix.
        if (TimeUtils.isToday(dateMillis)) timeText.setText(dateFormat.format(TimeUtils.currentTimeMillis()));
        else timeText.setText(timeFormat.format(dateMillis) + DialogUtil.getString(R.string.s_all_day));
        showUsageTime(hours, minutes);
    }

    @SuppressLint("SetTextI18n")
    private void showUsageTime(long hourCount, long minuteCount) {
        String hourTime;
        // Pads single digits to two. For example, 3 hours 7 minutes shows 03:07, and 12 hours 45
        // minutes shows 12:45.
        if (9 < hourCount) {
            hourTime = String.valueOf(hourCount);
        } else {
            hourTime = "0" + hourCount;
        }
        String minuteTime;
        if (9 < minuteCount) {
            minuteTime = String.valueOf(minuteCount);
        } else {
            minuteTime = "0" + minuteCount;
        }
        usedTimeText.setText(hourTime + ":" + minuteTime);
        // Bands use whole hours only and ignore minutes: under 1, 1 to 2, 3 to 4, and 5 or more.
        // For example, 2 hours 59 minutes falls in the second band.
        if (hourCount < 1) {
            titleDesc.setText(R.string.s_use_title0_1);
            titleImage.setImageResource(R.mipmap.s_use_title0_1);
        } else if (hourCount < 3) {
            titleImage.setImageResource(R.mipmap.s_use_title1_3);
            titleDesc.setText(R.string.s_use_title1_3);
        } else if (hourCount < 5) {
            titleImage.setImageResource(R.mipmap.s_use_title3_5);
            titleDesc.setText(R.string.s_use_title3_5);
        } else {
            titleImage.setImageResource(R.mipmap.s_use_title6);
            titleDesc.setText(R.string.s_use_title6);
        }
    }

    private void bindViews(View view) {
        scrollView = view.findViewById(R.id.s_root);
        childName = view.findViewById(R.id.s_c_name);
        avatarImage = view.findViewById(R.id.s_c_img);
        deviceName = view.findViewById(R.id.s_d_mode);
        timeText = view.findViewById(R.id.s_n_time);
        usedTimeText = view.findViewById(R.id.s_u_time);
        titleImage = view.findViewById(R.id.s_title_img);
        titleDesc = view.findViewById(R.id.s_title_des);
        qrImage = view.findViewById(R.id.s_qr);
        view.findViewById(R.id.s_share_w).setOnClickListener(this::onShareWechat);
        view.findViewById(R.id.s_share_w_c).setOnClickListener(this::onShareMoments);
        view.findViewById(R.id.s_cancel).setOnClickListener(this::onCancelClick);
    }

    private void onShareWechat(View view) {
        shareScreenshot(false);
    }

    private void onShareMoments(View view) {
        shareScreenshot(true);
    }

    private void onCancelClick(View view) {
        handleBackPressed();
    }

    private void shareScreenshot(boolean moment) {
        // The check is by package name. If the package is absent, a toast is shown and nothing is
        // captured.
        boolean isInstalled = AppPkgInfoUtils.getApplicationInfo("com.tencent.mm") != null;
        if (!isInstalled) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.s_no_install_w);
            return;
        }
        try {
            Bitmap bitmap = captureScrollView(scrollView);
            if (moment) ShareUtils.shareImageToWechatMoments(getActivity(), bitmap);
            else ShareUtils.shareImageToWechat(getActivity(), bitmap);
        } catch (Throwable e) {
            ToastUtils.showToastRes(DeviceInfo.getContext(), R.string.s_no_install_w);
        }
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }

    /**
     * Any pause, including switching to another app, removes this fragment, so the card is gone
     * when the user comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        handleBackPressed();
    }

    /**
     * Renders the full scrollable content, not just the visible part. The height is the sum of the
     * children's laid-out heights, and the width is the scroll view's. RGB_565 stores two bytes
     * per pixel with no alpha, so 1080 by 3000 needs about 6.5 MB. With no children the height is
     * 0, which createBitmap rejects.
     */
    public static Bitmap captureScrollView(ScrollView scrollView) {
        int h = 0;
        Bitmap bitmap;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
        }
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), h, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }
}
