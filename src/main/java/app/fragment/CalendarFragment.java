/*
 * Shows a date picker over a blurred copy of a caller-supplied bitmap and reports the picked day
 * to a listener. show() stores the bitmap, the initial date and the listener, puts the fragment in
 * place and starts a background blur. onCreateView then binds the views, and finishActivity loads
 * the initial date, caps the range at the current moment and applies the blur if it is already
 * done. Picking a day sends its millis to the listener and removes the fragment; the cancel button
 * removes it without reporting.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;

import java.util.Calendar;

public class CalendarFragment extends BaseFragment {

    private CalendarView calendarView;
    private LinearLayout rootLayout;

    private BitmapDrawable blurredDrawable;
    private DateSelectListener listener;
    private long selectedDate;
    private Bitmap sourceBitmap;
    @SuppressLint("StaticFieldLeak")
    private AsyncTask<Void, Void, BitmapDrawable> blurTask;

    /**
     * Receives the picked day as epoch millis. It is called just before the fragment removes
     * itself.
     */
    public interface DateSelectListener {
        void onDateSelected(long millis);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This is the entry point that fills the fields. finishActivity reads selectedDate and
     * applyDate calls listener, so both must be set before the view is built.
     */
    public void show(FragmentManager manager, Bitmap source, long selectedDate, DateSelectListener listener) {
        this.sourceBitmap = source;
        this.listener = listener;
        this.selectedDate = selectedDate;
        replaceFragment(manager);
        // The blur may finish before or after the view exists. onPostExecute covers the later case
        // and finishActivity the earlier one, so the background is set either way.
        blurBackground();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.fragment_calendar, container, false);
        // A clickable root consumes taps on empty areas instead of letting them reach views
        // beneath.
        contentView.setClickable(true);
        bindViews(contentView);
        // Must follow bindViews, which assigns calendarView and rootLayout.
        finishActivity();
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling makes onPostExecute skip the result once the view is gone.
        blurTask.cancel(true);
    }

    private void finishActivity() {
        calendarView.setDate(selectedDate);
        final Calendar now = Calendar.getInstance();
        // Days after the current moment cannot be selected.
        calendarView.setMaxDate(now.getTimeInMillis());
        calendarView.setOnDateChangeListener((v, year, month, dayOfMonth) -> {
            onDateChanged(v, year, month, dayOfMonth);
        });
        if (this.blurredDrawable != null) {
            rootLayout.setBackground(blurredDrawable);
        }
    }

    private void onDateChanged(CalendarView view, final int year, final int month,
                               final int dayOfMonth) {
        applyDate(year, month, dayOfMonth);
    }

    private void applyDate(final int year, final int month, final int dayOfMonth) {
        // The calendar month starts at zero.
        final Calendar selectedDate = Calendar.getInstance();
        // The Calendar starts at the current moment and only the date fields are replaced, so the
        // reported millis keep the time of day of the tap. A tap at 14:05 yields the picked day at
        // 14:05.
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, month);
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        listener.onDateSelected(selectedDate.getTimeInMillis());
        // Closes the picker right after reporting, so one tap both selects and dismisses.
        handleBackPressed();
    }

    private void bindViews(final View contentView) {
        calendarView = contentView.findViewById(R.id.now_month);
        rootLayout = contentView.findViewById(R.id.calendar_root);
        contentView.findViewById(R.id.cancel).setOnClickListener(v -> {
            onCancelClick(v);
        });
    }

    private void onCancelClick(final View v) {
        handleBackPressed();
    }

    @SuppressLint("StaticFieldLeak")
    private void blurBackground() {
        blurTask = new AsyncTask<Void, Void, BitmapDrawable>() {
            @Override
            protected BitmapDrawable doInBackground(final Void... params) {
                // Without a source bitmap no drawable is produced and the layout keeps its own
                // background.
                if (sourceBitmap == null) {
                    return null;
                }
                return new BitmapDrawable(ImageEncoder.blur(DeviceInfo.getContext(), sourceBitmap, 20));
            }

            @Override
            protected void onPostExecute(final BitmapDrawable result) {
                if (isCancelled()) {
                    return;
                }
                // Stored even while rootLayout is still null, so finishActivity can apply it once
                // the view is built.
                blurredDrawable = result;
                if (rootLayout != null && result != null) {
                    rootLayout.setBackground(blurredDrawable);
                }
            }
        };
        blurTask.execute();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        return true;
    }
}
