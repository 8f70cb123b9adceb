/*
 * Holds one app's allowance: an hour budget plus daily time-of-day windows in which the app may
 * run, and turns them into a remaining-time figure. remainingDuration and remainingInRanges each
 * return milliseconds or a LimitConstants sentinel, remainingTime merges them, and isNearExpiry,
 * isExhausted and buildCountdownHint read that result or its parts. The hint and description
 * methods read localized strings through DeviceInfo.getContext().
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.velnetec.edu.mate.R;

import app.fragment.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.CheckUpdateResult;

public class AppAllowsBean implements Parcelable {
    /**
     * Threshold used by isNearExpiry: ten minutes, 600000 ms.
     */
    public static final long DEFAULT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);
    /** 允许使用的时长(小时) 0表示不限使用时长 */
    public final int durationHours;
    private final List<AppControlRange> ranges;
    /**
     * Derived from durationHours at construction and parcelled alongside it; 2 hours gives 7200000
     * ms.
     */
    private final long durationMillis;

    public AppAllowsBean(int durationHours, List<AppControlRange> ranges) {
        this.durationHours = durationHours;
        this.durationMillis = TimeUnit.HOURS.toMillis(durationHours);
        // A null list becomes empty, which remainingInRanges treats as no window restriction.
        this.ranges = ranges == null ? new ArrayList<>() : ranges;
    }

    /**
     * Reads int, list, long in the exact order writeToParcel writes them; changing one order
     * without the other corrupts the rebuilt bean.
     */
    protected AppAllowsBean(Parcel in) {
        durationHours = in.readInt();
        ranges = in.readArrayList(AppControlRange.class.getClassLoader());
        durationMillis = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(durationHours);
        dest.writeList(ranges);
        dest.writeLong(durationMillis);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppAllowsBean> CREATOR = new Creator<AppAllowsBean>() {
        @Override
        public AppAllowsBean createFromParcel(Parcel in) {
            return new AppAllowsBean(in);
        }

        @Override
        public AppAllowsBean[] newArray(int size) {
            return new AppAllowsBean[size];
        }
    };

    public static class AppControlRange extends ControlRange {

        public static final Creator<AppControlRange> CREATOR = new Creator<AppControlRange>() {
            @Override
            public AppControlRange createFromParcel(Parcel in) {
                return new AppControlRange(in);
            }

            @Override
            public AppControlRange[] newArray(int size) {
                return new AppControlRange[size];
            }
        };

        public AppControlRange(CheckUpdateResult.Range range) {
            super(range.fromHour, range.fromMin, range.toHour, range.toMin);
        }

        protected AppControlRange(Parcel in) {
            super(in);
        }

        /**
         * Milliseconds from the given instant to this window's end; positive while the instant
         * lies inside the window.
         */
        public long remainingFrom(long timeInMillis) {
            return endMillis() - timeInMillis;
        }
    }

    private long remainingDuration(long usedDuration) {
        // Zero or negative hours mean no budget, reported as TIME_UNLIMITED.
        if (durationMillis <= 0) {
            return LimitConstants.TIME_UNLIMITED;
        }
        long remain = durationMillis - usedDuration;
        // Example: a 2 hour budget with 1 h 50 min used leaves 600000 ms; using 2 hours or more
        // gives TIME_EXHAUSTED.
        return remain <= 0 ? LimitConstants.TIME_EXHAUSTED : remain;
    }

    private long remainingInRanges(long timeInMillis) {
        // With no windows the app is not restricted by time of day.
        if (ranges.isEmpty()) {
            return LimitConstants.TIME_UNLIMITED;
        }
        // Starts at TIME_EXHAUSTED so that an instant inside no window counts as exhausted.
        long minRemain = LimitConstants.TIME_EXHAUSTED;
        for (AppControlRange range : ranges) {
            // With overlapping windows the one ending soonest wins. Example: windows 08:00-09:00
            // and 08:30-10:00 at 08:45 give 15 and 75 minutes, so 900000 ms is returned.
            if (range.isInside(timeInMillis)) {
                long remain = range.remainingFrom(timeInMillis);
                if (remain >= 0 &&
                        (minRemain == LimitConstants.TIME_EXHAUSTED || remain < minRemain)) {
                    minRemain = remain;
                }
            }
        }
        return minRemain;
    }

    public long remainingTime(long usedDuration, long timeInMillis){
        long remainDuration = remainingDuration(usedDuration);
        long remainInRanges = remainingInRanges(timeInMillis);
        // Either side exhausted blocks the app; otherwise an unlimited side defers to the other,
        // and when both are finite the smaller wins. Example: 10 minutes of budget left inside a
        // window ending in 15 minutes returns 600000 ms; both unlimited returns TIME_UNLIMITED.
        if (remainDuration == LimitConstants.TIME_EXHAUSTED ||
                remainInRanges == LimitConstants.TIME_EXHAUSTED){
            return LimitConstants.TIME_EXHAUSTED;
        }
        if (remainDuration == LimitConstants.TIME_UNLIMITED){
            return remainInRanges;
        }
        if (remainInRanges == LimitConstants.TIME_UNLIMITED){
            return remainDuration;
        }
        return remainDuration >= remainInRanges ? remainInRanges : remainDuration;
    }

    /**
     * 是否临近时长耗尽或限定范围结束时间
     *
     * @param usedDuration 已使用时长 (毫秒)
     * @param timeInMillis 当前时间
     * @return 临近true,否则false
     */
    public boolean isNearExpiry(long usedDuration, long timeInMillis) {
        long remain = remainingTime(usedDuration, timeInMillis);
        // Unlimited is excluded because -1 would otherwise pass the <= test; TIME_EXHAUSTED, being
        // 0, also counts as near. Example: 600000 ms left sits exactly at the threshold, so true.
        return remain != LimitConstants.TIME_UNLIMITED && remain <= DEFAULT_INTERVAL_MILLIS;
    }

    /**
     * 是否拒绝使用
     */
    public boolean isExhausted(long usedDuration, long timeInMillis) {
        long remain = remainingTime(usedDuration, timeInMillis);
        // True only when remainingTime returns the TIME_EXHAUSTED value 0.
        return remain != LimitConstants.TIME_UNLIMITED && remain == LimitConstants.TIME_EXHAUSTED;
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

    /**
     * 显示范围限制
     * @return String
     */
    public String describeRanges() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(DeviceInfo.getContext().getString(R.string.allows_range));
        // Windows are appended after the label as start-end built from the raw hour and minute
        // strings, with nothing placed between consecutive windows.
        if (ranges == null || ranges.isEmpty()){
            stringBuilder.append(DeviceInfo.getContext().getString(R.string.no));
        } else {
            for (ControlRange range : ranges) {
                stringBuilder.append(range.startTimeText())
                        .append("-").append(range.endTimeText());
            }

        }
        return stringBuilder.toString();
    }

    /**
     * 生成应用限制提示
     *
     * @param pkgName 包名
     * @param used    已使用
     * @return Pair (String，提示语，Integer，限制类型)
     */
    public Pair<String, Integer> buildCountdownHint(String pkgName, long used, long timeInMillis) {
        // Works on the two parts separately rather than on remainingTime, to pick which limit the
        // hint talks about.
        long remainDur = remainingDuration(used);
        long remainRange = remainingInRanges(timeInMillis);
        // The budget hint is chosen only when a positive budget remains and the window side is
        // unlimited (-1) or further away; an unlimited budget or an exhausted window gives the
        // window hint. Example: 30 minutes of budget inside a window ending in 2 hours gives
        // CODE_COUNTDOWN_USE, with package name and hour count formatted in.
        if (LimitConstants.TIME_EXHAUSTED < remainDur &&
                (remainRange < 0 || remainDur < remainRange)) {
            String countdownUseHint = DeviceInfo.getContext().getString(R.string.countdown_use_hint);
            return new Pair<>(String.format(countdownUseHint, pkgName,durationHours),
                    LimitConstants.CODE_COUNTDOWN_USE);
        } else {
            String countdownRangeHint = DeviceInfo.getContext().getString(R.string.countdown_range_hint);
            return new Pair<>(String.format(countdownRangeHint, pkgName),
                    LimitConstants.CODE_COUNTDOWN_RANGE);
        }
    }

    public boolean isBlockedByRanges(long timeInMillis) {
        // True outside every window when windows exist; an empty list yields TIME_UNLIMITED and so
        // false.
        return remainingInRanges(timeInMillis) == LimitConstants.TIME_EXHAUSTED;
    }
}
