/*
 * Holds a device-wide usage limit: an hour budget plus daily lock windows during which use is
 * refused. Unlike AppAllowsBean, being inside a window blocks use, and the window side counts time
 * until the next window starts. remainingTime merges budget and window results for isNearExpiry
 * and isExhausted, buildCountdownHint reads the two parts directly, and the describe methods build
 * display text from localized strings via DeviceInfo.getContext().
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnetec.edu.mate.R;

import app.fragment.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

public class DeviceControlBean implements Parcelable {
    public static final long DEFAULT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /** 允许使用的时长(小时) 0表示不限使用时长 */
    private final long durationHours;
    /**
     * Derived from durationHours in the constructor and parcelled after the range list.
     */
    private final long durationMillis;
    public final List<DeviceControlRange> ranges;

    public DeviceControlBean(long durationHours, List<DeviceControlRange> ranges) {
        this.durationHours = durationHours;
        this.durationMillis = TimeUnit.HOURS.toMillis(durationHours);
        this.ranges = ranges == null ? new ArrayList<>() : ranges;
    }

    /**
     * Reads long, list, long in the same order writeToParcel writes them.
     */
    protected DeviceControlBean(Parcel in) {
        durationHours = in.readLong();
        ranges = in.readArrayList(DeviceControlRange.class.getClassLoader());
        durationMillis = in.readLong();
    }

    public boolean hasLimit() {
        // True when a positive hour budget or at least one lock window exists.
        return 0 < durationHours || !ranges.isEmpty();
    }

    public long remainingTime(long usedDuration, long timeInMillis) {
        long remainDuration = remainingDuration(usedDuration);
        long remainInRanges = remainingInRanges(timeInMillis);
        // Example: 40 minutes of budget left and the next lock window starting in 25 minutes
        // returns 1500000 ms; both sides unlimited returns TIME_UNLIMITED.
        if (remainDuration == LimitConstants.TIME_EXHAUSTED ||
                remainInRanges == LimitConstants.TIME_EXHAUSTED) {
            return LimitConstants.TIME_EXHAUSTED;
        }
        if (remainDuration == LimitConstants.TIME_UNLIMITED) {
            return remainInRanges;
        }
        if (remainInRanges == LimitConstants.TIME_UNLIMITED) {
            return remainDuration;
        }
        return remainDuration >= remainInRanges ? remainInRanges : remainDuration;
    }

    private long remainingDuration(long usedDuration) {
        // Only exactly zero means unlimited; a negative hour count gives a negative durationMillis
        // and so TIME_EXHAUSTED.
        if (durationHours == 0) {
            return LimitConstants.TIME_UNLIMITED;
        }
        long remain = durationMillis - usedDuration;
        return remain <= 0 ? LimitConstants.TIME_EXHAUSTED : remain;
    }

    private long remainingInRanges(long timeInMillis) {
        if (ranges.isEmpty()) {
            return LimitConstants.TIME_UNLIMITED;
        }
        long minRemain = LimitConstants.TIME_UNLIMITED;
        for (DeviceControlRange range : ranges) {
            // Being inside any window returns TIME_EXHAUSTED at once, whatever the later windows
            // hold.
            if (range.isInside(timeInMillis)) {
                return LimitConstants.TIME_EXHAUSTED;
            } else {
                long remain = range.remainingFrom(timeInMillis);
                // Only windows still ahead today count; past ones give a negative value and are
                // skipped, and if all are past the result stays TIME_UNLIMITED. Example: windows
                // 12:00-13:00 and 21:00-24:00 at 11:30 give 30 minutes and 9.5 hours, so 1800000
                // ms. At a window's exact start the value is 0 and skipped, and isInside is false
                // there too.
                if (remain > 0 &&
                        (minRemain == LimitConstants.TIME_UNLIMITED || remain < minRemain)) {
                    minRemain = remain;
                }
            }
        }
        return minRemain;
    }

    /**
     * 是否临近时长耗尽或限定范围结束时间
     *
     * @param usedDuration 已使用时长 (毫秒)
     * @param timeInMillis 想知道时间点
     * @return 临近true,否则false
     */
    public boolean isNearExpiry(long usedDuration, long timeInMillis) {
        long remain = remainingTime(usedDuration, timeInMillis);
        // Unlimited is excluded, and anything up to ten minutes, including 0, counts as near.
        return remain != LimitConstants.TIME_UNLIMITED && remain <= DEFAULT_INTERVAL_MILLIS;
    }

    /**
     * 是否拒绝使用
     */
    public boolean isExhausted(long usedDuration, long timeInMillis) {
        return remainingTime(usedDuration, timeInMillis) == LimitConstants.TIME_EXHAUSTED;
    }

    /**
     * 生成使用锁定提示
     *
     * @param used 已使用
     * @return 提示语
     */
    public String buildCountdownHint(long used, long timeInMillis) {
        long remainDur = remainingDuration(used);
        long remainRange = remainingInRanges(timeInMillis);
        String modelName = DeviceInfo.getContext().getString(R.string.phone);
        // The budget hint, formatted with the phone label and hour count, is chosen only when a
        // positive budget remains and runs out before the next window or no window lies ahead;
        // otherwise the lock-window hint is used, including when the budget is unlimited or a
        // window is active.
        if (LimitConstants.TIME_EXHAUSTED < remainDur &&
                (remainRange < 0 || remainDur < remainRange)) {
            String countdownUseHint = DeviceInfo.getContext().getString(R.string.countdown_use_hint);
            return String.format(countdownUseHint, modelName, durationHours);
        } else {
            String countdownRangeHint = DeviceInfo.getContext().getString(R.string.countdown_range_hint);
            return String.format(countdownRangeHint, modelName);
        }
    }

    /**
     * 显示时长限制
     * @return String
     */
    public String describeDuration() {
        if (durationHours == 0) {
            return String.format(DeviceInfo.getContext().getString(R.string.use_duration),
                    DeviceInfo.getContext().getString(R.string.unlimited));
        } else {
            return String.format(DeviceInfo.getContext().getString(R.string.use_duration),
                    String.valueOf(durationHours) + DeviceInfo.getContext().getString(R.string.hour));
        }
    }

    public boolean hasRanges() {
        return !ranges.isEmpty();
    }

    public boolean isBlockedByRanges(long timeInMillis) {
        // True only while inside a locked window; an empty list gives UNLIMITED, which is false
        // here.
        return remainingInRanges(timeInMillis) == LimitConstants.TIME_EXHAUSTED;
    }

    public String describeRangeSummary() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DeviceInfo.getContext().getString(R.string.limit_range));
        // Shows the window count with its unit label instead of listing the windows.
        if (ranges.isEmpty()) {
            stringBuilder.append(DeviceInfo.getContext().getString(R.string.no));
        } else {
            stringBuilder.append(ranges.size());
            stringBuilder.append(DeviceInfo.getContext().getString(R.string.individual));
        }
        return stringBuilder.toString();
    }

    public String describeRanges() {
        StringBuilder stringBuilder = new StringBuilder();
        for (DeviceControlRange range : ranges) {
            // Each window becomes start-end followed by two spaces, so the text ends in trailing
            // spaces; an empty list gives an empty string.
            stringBuilder.append(range.startTimeText())
                    .append("-").append(range.endTimeText()).append("  ");
        }
        return stringBuilder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(durationHours);
        dest.writeList(ranges);
        dest.writeLong(durationMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceControlBean> CREATOR = new Creator<DeviceControlBean>() {
        @Override
        public DeviceControlBean createFromParcel(Parcel in) {
            return new DeviceControlBean(in);
        }

        @Override
        public DeviceControlBean[] newArray(int size) {
            return new DeviceControlBean[size];
        }
    };

    public static class DeviceControlRange extends ControlRange {

        public static final Creator<DeviceControlRange> CREATOR = new Creator<DeviceControlRange>() {
            @Override
            public DeviceControlRange createFromParcel(Parcel in) {
                return new DeviceControlRange(in);
            }

            @Override
            public DeviceControlRange[] newArray(int size) {
                return new DeviceControlRange[size];
            }
        };

        public DeviceControlRange(CheckUpdateResult.Range range) {
            super(range.fromHour, range.fromMin, range.toHour, range.toMin);
        }

        protected DeviceControlRange(Parcel in) {
            super(in);
        }

        /**
         * Milliseconds until this window starts today; negative once the start has passed.
         */
        public long remainingFrom(long timeInMillis) {
            return startMillis() - timeInMillis;
        }
    }
}
