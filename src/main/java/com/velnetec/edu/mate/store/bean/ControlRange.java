/*
 * Base for a daily time window stored as four hour and minute strings, shared by the app and
 * device range subclasses. It turns those strings into display text, Date values parsed as HH:mm,
 * and epoch milliseconds for today via Clock, and parcels the four strings in a fixed order.
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.fragment.Clock;

abstract class ControlRange implements Parcelable {
    private final String fromHour;
    private final String fromMin;
    private final String toHour;
    private final String toMin;

    /**
     * Not parcelled; the field initializer runs for both constructors, so rebuilt instances get a
     * fresh one. SimpleDateFormat holds mutable state, so one instance must not be used from
     * several threads at once.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    protected ControlRange(Parcel in) {
        // Reads the four strings in the same order writeToParcel writes them.
        fromHour = in.readString();
        fromMin = in.readString();
        toHour = in.readString();
        toMin = in.readString();
    }

    public ControlRange(String fromHour, String fromMin,
                        String toHour, String toMin) {
        this.fromHour = fromHour;
        this.fromMin = fromMin;
        this.toHour = toHour;
        this.toMin = toMin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fromHour);
        dest.writeString(fromMin);
        dest.writeString(toHour);
        dest.writeString(toMin);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date parseStartTime() throws ParseException {
        return timeFormat.parse(startTimeText());
    }

    public String startTimeText() {
        // Joins the raw strings, so unpadded input such as 8 and 5 gives 8:5.
        return fromHour + ":" + fromMin;
    }

    public Date parseEndTime() throws ParseException {
        return timeFormat.parse(endTimeText());
    }

    public String endTimeText(){
        return toHour + ":" + toMin;
    }

    public Date toTimeOfDay(long timeInMillis) throws ParseException {
        // Formats the instant as HH:mm and parses it back, keeping only hour and minute on a Date
        // whose date part comes from the parse, not from timeInMillis.
        return timeFormat.parse(timeFormat.format(timeInMillis));
    }

    public long endMillis(){
        // An hour of "24" goes to Clock.endOfToday instead of being parsed; any other hour and the
        // minute go through Integer.parseInt, which throws NumberFormatException on non-numeric
        // text.
        if (TextUtils.equals("24", toHour)){
            return Clock.endOfToday();
        } else {
            return Clock.todayAt(Integer.parseInt(toHour),
                    Integer.parseInt(toMin));
        }
    }

    public long startMillis(){
        return Clock.todayAt(Integer.parseInt(fromHour),
                Integer.parseInt(fromMin));
    }

    public boolean isInside(long timeInMillis) {
        // Both ends are exclusive: the exact start or end instant is not inside.
        return startMillis() < timeInMillis && timeInMillis < endMillis();
    }
}
