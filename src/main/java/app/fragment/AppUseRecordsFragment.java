/*
 * Shows one day's use records in a single-column list. The list data, the counts and the
 * percentage stats are pushed into the adapter through setLogs, updateCounts and updateStats.
 * finishActivity shows the date, updates the add-children prompt and zeroes the counts and stats.
 * Tapping the date captures the root view as a bitmap and opens CalendarFragment. The chosen day
 * returns through onDateSelected, which stores it, clears the list and runs finishActivity again.
 * Share opens ShareFragment with the adapter's totals and the selected day, or the login screen
 * for a parent who is not logged in.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduProgressBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import retrofit.UseRecordsApi;

public class AppUseRecordsFragment extends BaseFragment implements CalendarFragment.DateSelectListener, ActionCallback
{
    private static final String TAG9 = "AppRecords2BaseFragment";
    /**
     * The adapter is given this same list instance, so setLogs and onDateSelected change its
     * contents in place rather than replacing it.
     */
    private final List<UseRecordsApi.Logs> logs = new ArrayList<>();
    /**
     * The selected day in milliseconds, starting at the current time.
     */
    protected final AtomicLong dateMillis = new AtomicLong(Clock.currentMillis());
    /**
     * The pattern comes from a string resource and is read when the fragment is constructed.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtil.getString(R.string.home_data_format), Locale.getDefault());
    private TextView dateText;
    private UseRecordsAdapter adapter;
    protected View scanView;
    protected View shareView;
    private View rootView;
    private EduProgressBar progressBar;
    private View addChildrenView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it already exists when initViews attaches it to the RecyclerView.
        this.adapter = new UseRecordsAdapter(this.getFragmentManager());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_app_records2, container, false);
        view.setClickable(true);

        this.initViews(view);
        this.finishActivity();
        return view;
    }

    @SuppressLint("SetTextI18n")
    protected void finishActivity()
    {
        this.dateText.setText(dateFormat.format(dateMillis.get()));

        this.onPrimaryAction();
        this.onSecondaryAction();

        // Each refresh starts from zero counts and zero percentages until new values are pushed
        // in.
        this.resetStats();
    }

    private void resetStats()
    {
        // Stats touch the adapter only while the fragment is attached.
        if (isAdded())
        {
            updateCounts(0, 0);
            updateStats(0, 0, 0);
        }
    }

    protected void updateStats(long useTime, long availableTime, long storeUseTime)
    {
        if (isAdded())
        {
            this.adapter.setPercentages(useTime, availableTime, storeUseTime);
        }
    }

    protected void initViews(View view)
    {
        this.rootView = view.findViewById(R.id.home_root);
        this.progressBar = view.findViewById(R.id.progress_bar);

        this.addChildrenView = view.findViewById(R.id.app_use_add_children);
        this.addChildrenView.setOnClickListener(this::onAddChildrenClick);

        this.shareView = view.findViewById(R.id.share);
        this.shareView.setOnClickListener(this::onShareClick);

        this.scanView = view.findViewById(R.id.scan);

        this.dateText = view.findViewById(R.id.select_date);
        this.dateText.setOnClickListener(this::onDateClick);

        RecyclerView mAppList = view.findViewById(R.id.use_list);
        // A staggered grid with one vertical span behaves as a plain vertical list.
        mAppList.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mAppList.setAdapter(adapter);
    }

    private void onAddChildrenClick(View v)
    {
        // A logged-in parent tapping here gets no response.
        if (!GuideStore.isParentLogin())
        {
            FragmentRouter.navigateToPermission(getFragmentManager(), 0);
        }
    }

    private void onShareClick(View v)
    {
        if (RoleStore.isParent() && !GuideStore.isParentLogin())
        {
            new ParentLoginFragment().replaceFragment(getFragmentManager(), 0);
        }
        else
        {
            // Passes the adapter's total and limit times and the selected day to the share screen.
            new ShareFragment().replaceFragment(getFragmentManager(), adapter.getTotalTime(),
                    adapter.getLimitTime(),
                    this.dateMillis.get());
        }
    }

    private void onDateClick(View v)
    {
        this.shareScreenshot();
    }

    @SuppressLint("SetTextI18n")
    private void shareScreenshot()
    {
        if (getActivity() == null)
        {
            return;
        }

        // The root's drawing cache is rendered to a bitmap and handed to the calendar. The
        // calendar also gets the current day, and this fragment as the listener for the chosen
        // date.
        this.rootView.setDrawingCacheEnabled(false);
        this.rootView.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(this.rootView.getDrawingCache());
        new CalendarFragment().show(getFragmentManager(), bitmap, this.dateMillis.get(), this);
    }

    protected void setLogs(List<UseRecordsApi.Logs> logs)
    {
        // Replaces the contents in place, so the reference the adapter holds stays valid.
        this.logs.clear();
        this.logs.addAll(logs);
        this.adapter.setLogs(this.logs);
    }

    @SuppressLint("SetTextI18n")
    protected void updateCounts(int useCount, int bansCount)
    {
        if (!isAdded())
        {
            return;
        }
        this.adapter.setTimes(useCount, bansCount);
    }

    @Override
    public void onPrimaryAction()
    {

    }

    @Override
    public void onSecondaryAction()
    {
        if (RoleStore.isParent())
        {
            // The add-children prompt appears only for a parent with no children; children never
            // see it.
            if (!GuideStore.hasChildren())
            {
                this.addChildrenView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.addChildrenView.setVisibility(View.GONE);
            }
        }
        else
        {
            this.addChildrenView.setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDateSelected(long millis)
    {
        this.dateMillis.set(millis);
        this.dateText.setText(dateFormat.format(this.dateMillis.get()));
        // Clears the previous day's rows at once, before any new data is pushed in.
        this.logs.clear();
        this.adapter.setLogs(this.logs);
        // Reruns the refresh, which also resets counts and stats for the new day.
        this.finishActivity();
    }

    protected void hideProgress()
    {
        // The null checks let these be called before initViews or on a layout with no progress
        // bar.
        if (this.progressBar != null)
        {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    protected void showProgress()
    {
        if (this.progressBar != null)
        {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty hook; the date changes handled here go through onDateSelected instead.
     */
    protected void dateChanged(long millis)
    {

    }

}
