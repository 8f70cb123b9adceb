/*
 * Builds a usage screen around a list. The list header holds the duration, a usage title, the
 * study, game and other shares and two tabs, and the footer holds the empty view. onCreateView
 * inflates and wires the views, fills the avatar and child name, then shows zero counts. The
 * selected day lives in timestamp. Tapping the date opens a CalendarFragment over a snapshot of
 * the screen, and its choice comes back through onDateSelected, which clears the list and counts.
 * The tabs redisplay the shared logs list in one of two adapter modes, and onDataLoaded is an
 * empty hook called by retry.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;
import com.velnetec.edu.mate.view.EduProgressBar;
import com.velnetec.platform.log.ZLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import retrofit.UseRecordsApi;

@Deprecated
public class AppRecordsWebFragment extends BaseFragment implements CalendarFragment.DateSelectListener, ActionCallback {
    private static final String TAG10 = "AppRecordsWebFragment";

    /**
     * showLogs and onDateSelected refill this list in place, and the tab listener hands this same
     * list to the adapter in either mode.
     */
    private final List<UseRecordsApi.Logs> logs = new ArrayList<>();
    /**
     * The selected day in milliseconds, starting at creation time. It feeds the date label, the
     * calendar and retry.
     */
    protected final AtomicLong timestamp = new AtomicLong(Clock.now());
    /**
     * Parallel to tabTitles. The tab loop runs over tabIcons.length, so both arrays need the same
     * length.
     */
    private final int[] tabIcons = new int[]{R.drawable.home_tab_left, R.drawable.home_tab_right};
    private static final int[] tabTitles = new int[]{R.string.home_duration,
            R.string.home_use_travel};
    /**
     * The pattern comes from a string resource and is read when the fragment object is created.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(DialogUtil.getString(R.string.home_data_format), Locale.getDefault());

    private UsageRecordAdapter adapter;
    private CircleImageView iconLeft;
    private TextView childrenName;
    private TextView useTitle;
    private ImageView useTitleImg;
    private TextView useStudy;
    private TextView useGame;
    private TextView useOther;
    private View listDefault;

    private View homeRoot;
    private TextView hourText;
    private TextView minText;
    private TextView dateText;
    private EduProgressBar progressBar;
    protected View netErrorPage;
    private View addChildren;
    private LinearLayout emptyView;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZLog.c(TAG10, "isVisibleToUser : " + isVisibleToUser);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView so that initList can attach it to the ListView.
        adapter = new UsageRecordAdapter(getFragmentManager());
    }

    @Override
    @android.support.annotation.Nullable
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_records, container, false);
        view.setClickable(true);

        initViews(view, inflater);

        // initViews must assign iconLeft and the text views before onPrimaryAction and
        // finishActivity use them.
        onPrimaryAction();
        finishActivity();
        return view;
    }

    @SuppressLint("SetTextI18n")
    protected void finishActivity() {
        // Starts from zero duration and zero shares. showDuration does nothing until the fragment
        // is added.
        showDuration(0, 0);
        showStats(0, 0, 0);
    }


    protected void showStats(long study, long game, long other) {
        if (useStudy != null) {
            useStudy.setText(String.valueOf(study));
        }
        if (useGame != null) {
            useGame.setText(String.valueOf(game));
        }
        if (useOther != null) {
            useOther.setText(String.valueOf(other));
        }
    }

    protected void initViews(View view, LayoutInflater inflater) {
        homeRoot = view.findViewById(R.id.home_root);
        addChildren = view.findViewById(R.id.app_use_add_children);
        netErrorPage = view.findViewById(R.id.net_error_page);
        progressBar = view.findViewById(R.id.progress_bar);
        // Retry reloads the current day through onDataLoaded and hides the error page.
        view.findViewById(R.id.net_error_retry).setOnClickListener((it) -> onRetryClick(it));

        initList(view, inflater);

        hourText = view.findViewById(R.id.hour);
        minText = view.findViewById(R.id.min);

        dateText = view.findViewById(R.id.date);
        dateText.setOnClickListener((it) -> onDateClick(it));
    }

    private void onRetryClick(View it) {
        onDataLoaded(timestamp.get());
        netErrorPage.setVisibility(View.GONE);
    }

    private void onDateClick(View it) {
        shareScreenshot();
    }

    private void initList(View view, LayoutInflater inflater) {
        ListView listView = view.findViewById(R.id.use_list);

        // Header views such as the stats, tabs, title and avatar are looked up in the inflated
        // header, not in the page layout. The header and footer are added before setAdapter.
        View header = inflater.inflate(R.layout.fragment_home_head, null);
        initStats(header);
        initTabs(inflater, header);

        iconLeft = header.findViewById(R.id.icon_left);
        useTitle = header.findViewById(R.id.use_title);
        useTitleImg = header.findViewById(R.id.use_title_img);

        listDefault = header.findViewById(R.id.home_list_default);
        childrenName = header.findViewById(R.id.children_name);

        View footer = View.inflate(DeviceInfo.getContext(), R.layout.fragment_home_footer, null);
        emptyView = footer.findViewById(R.id.empty);

        listView.addFooterView(footer);
        listView.addHeaderView(header);
        listView.setAdapter(adapter);
    }

    private void initStats(View header) {
        useStudy = header.findViewById(R.id.use_study);
        useGame = header.findViewById(R.id.use_game);
        useOther = header.findViewById(R.id.use_other);
    }

    private void initTabs(LayoutInflater inflater, View header) {
        TabLayout tabLayout = header.findViewById(R.id.app_tab);
        // Tab position 0 shows the list in the first mode (setLogs with true) and position 1 in
        // the second mode. The listener below relies on this index order.
        for (int i = 0; i < tabIcons.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            View customIcon = inflater.inflate(R.layout.item_arg_head, null);
            tab.setCustomView(customIcon);

            TextView title = customIcon.findViewById(R.id.txt_tab);
            title.setText(tabTitles[i]);
            ImageView iconImg = customIcon.findViewById(R.id.img_tab);
            iconImg.setImageResource(tabIcons[i]);

            tabLayout.addTab(tab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    adapter.setLogs(logs, true);
                    updateTabView(true);
                } else {
                    adapter.setLogs(logs, false);
                    updateTabView(false);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void shareScreenshot() {
        if (getActivity() == null) {
            return;
        }

        // The drawing cache of homeRoot is copied into a new Bitmap for the calendar. This
        // fragment is passed as the listener, so the picked day arrives in onDateSelected.
        homeRoot.setDrawingCacheEnabled(true);
        homeRoot.buildDrawingCache();
        Bitmap snapshot = Bitmap.createBitmap(homeRoot.getDrawingCache());

        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.show(getFragmentManager(), snapshot, timestamp.get(), this);
    }

    protected void showLogs(List<UseRecordsApi.Logs> value) {
        logs.clear();
        logs.addAll(value);

        // Parents with no children keep the empty view hidden even when the list is empty.
        // Everyone else sees it exactly when the list is empty.
        if (RoleStore.isParent()) {
            if (GuideStore.hasChildren() && logs.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        } else {
            if (logs.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        adapter.setLogs(logs);
    }

    @SuppressLint("SetTextI18n")
    protected void showDuration(long hour, long min) {
        // The date and title views exist only after the fragment is added, so skip when isAdded() is
        // false.
        if (!isAdded()) {
            return;
        }

        dateText.setText(dateFormat.format(timestamp.get()));

        // Values below 10 get a leading zero: hour 4 and min 7 show as 04 and 07, while 12 shows
        // as 12.
        String hourStr = 9 < hour ? String.valueOf(hour) : ("0" + hour);
        hourText.setText(hourStr);

        String minStr = 9 < min ? String.valueOf(min) : ("0" + min);
        minText.setText(minStr);

        // update title
        if (hour < 1) {
            // The title band is chosen by whole hours: under 1, 1 to 2, 3 to 4, and 5 or more. For
            // example, hour 4 picks the title3_5 resources.
            useTitle.setBackgroundResource(R.drawable.selector_use_title0_1);
            useTitle.setText(R.string.use_title0_1);
            useTitleImg.setImageResource(R.mipmap.use_title0_1);
        } else if (hour < 3) {
            useTitleImg.setImageResource(R.mipmap.use_title1_3);
            useTitle.setText(R.string.use_title1_3);
            useTitle.setBackgroundResource(R.drawable.selector_use_title1_3);
        } else if (hour < 5) {
            useTitleImg.setImageResource(R.mipmap.use_title3_5);
            useTitle.setText(R.string.use_title3_5);
            useTitle.setBackgroundResource(R.drawable.selector_use_title3_5);
        } else {
            useTitleImg.setImageResource(R.mipmap.use_title6);
            useTitle.setText(R.string.use_title6);
            useTitle.setBackgroundResource(R.drawable.selector_use_title6);
        }
    }

    @Override
    public void onPrimaryAction() {
        // With no stored child image, only non-parents get a default picture: gender 1 picks
        // boy_img and any other value picks girl_img. Parents keep whatever iconLeft already
        // shows.
        if (TextUtils.isEmpty(UserConfigStore.getChildrenImg())) {
            if (!RoleStore.isParent()) {
                if (RoleStore.getGender() == 1) {
                    iconLeft.setImageResource(R.mipmap.boy_img);
                } else {
                    iconLeft.setImageResource(R.mipmap.girl_img);
                }
            }
        } else {
            ImageLoader.load(UserConfigStore.getChildrenImg(), iconLeft);
        }

        // childrenName is null-checked, and the name is set only for parents.
        if (childrenName != null && RoleStore.isParent()) {
            childrenName.setText(UserConfigStore.getKidName());
        }
    }

    @Override
    public void onSecondaryAction() {
        // Shows the add-children view only when there are no children. It never hides it.
        if (GuideStore.hasChildren()) {
            return;
        }
        addChildren.setVisibility(View.VISIBLE);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onDateSelected(long value) {
        // Resets the page for the new day: the list is emptied, the empty view is shown and the
        // counts are zeroed until a reload fills them.
        timestamp.set(value);
        logs.clear();
        emptyView.setVisibility(View.VISIBLE);
        adapter.setLogs(logs);
        showDuration(0, 0);
        showStats(0, 0, 0);
    }

    protected void onDataLoaded(long time) {

    }

    /**
     * Null-checked because progressBar is set only in initViews.
     */
    protected void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    protected void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void updateTabView(boolean visible) {
        // Only parents without children are affected. For them the add-children view is shown and
        // wired, and the tab decides the rest: true, from tab 0, shows listDefault and hides the
        // empty view, while false does the reverse.
        if (!RoleStore.isParent()) {
            return;
        }

        if (GuideStore.hasChildren()) {
            return;
        }

        addChildren.setVisibility(View.VISIBLE);
        addChildren.setOnClickListener((it) -> onAddChildClick(it));

        // hasChildren() is already known to be false here, so onSecondaryAction only repeats the
        // visibility change above.
        onSecondaryAction();

        if (visible) {
            listDefault.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listDefault.setVisibility(View.GONE);
        }
    }

    private void onAddChildClick(View it) {
        FragmentRouter.navigateToPermission(getFragmentManager(), 0);
    }
}
