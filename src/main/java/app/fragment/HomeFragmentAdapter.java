/*
 * Supplies fragments to a ViewPager from a list that setPages can swap wholesale. setPages saves
 * the previous list in oldPages before it notifies. Because getItemPosition always answers
 * POSITION_NONE, every notify makes the pager discard and re-request each page. getItemId is taken
 * from the fragment object, so a new fragment at an old index is fetched through getItem instead
 * of being matched to the one already attached. destroyItem is empty, so pages the pager drops are
 * not detached by this adapter.
 */
package app.fragment;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.velnetec.platform.log.ZLog;

import java.util.ArrayList;
import java.util.List;

public class HomeFragmentAdapter extends FragmentPagerAdapter {

    private final static String TAG = "HomeFragmentAdapter";
    private List<BaseFragment> pages = new ArrayList<>();
    private List<BaseFragment> oldPages = new ArrayList<>();
    private FragmentManager fragmentManager;

    public HomeFragmentAdapter(FragmentManager fm, List<BaseFragment> pages) {
        super(fm);
        this.fragmentManager = fm;
        this.pages.addAll(pages);
    }

    public void setPages(List<BaseFragment> pageList) {
        oldPages.clear();
        oldPages.addAll(pages);
        pages.clear();
        pages.addAll(pageList);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container,position);
    }

    @Override
    public Fragment getItem(int position) {
        ZLog.info(TAG,"getItem: " + position);
        return pages.get(position );
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter names its fragments by this id, so two different fragment objects
        // at index 1 get different names, and the new one is created rather than found under the
        // old name.
        return pages.get(position).hashCode();
    }

    @Override
    public int getCount() {
        return pages.size() ;
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every item as gone forces the pager to rebuild all pages after setPages.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    }
}
