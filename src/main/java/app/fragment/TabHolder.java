/*
 * Fills a TabLayout in a row with two custom tabs, each inflated from a layout with its own title
 * and icon. Tab selection is forwarded to a TabListener: position 0 goes to onFirstTab and any
 * other position to onSecondTab. Re-selecting or leaving a tab does nothing. All setup happens
 * once, in the constructor.
 */
package app.fragment;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

public class TabHolder extends RecyclerView.ViewHolder {
    /**
     * Indexed in step with TAB_ICONS. The loop runs over TAB_ICONS, so both arrays must keep the
     * same length.
     */
    private static final int[] TAB_TITLES = new int[]{
            R.string.home_duration,
            R.string.home_use_travel,
    };

    public interface TabListener {
        void onFirstTab();

        void onSecondTab();
    }

    private final int[] TAB_ICONS = new int[]{
            R.drawable.home_tab_left,
            R.drawable.home_tab_right,
    };

    private final TabListener listener;

    public TabHolder(View itemView, LayoutInflater inflater, TabListener listener) {
        super(itemView);
        this.listener = listener;
        setupTabs(inflater);
    }

    private void setupTabs(LayoutInflater inflater) {
        TabLayout tabLayout = (TabLayout) itemView.findViewById(R.id.n_tab);

        for (int i = 0; i < TAB_ICONS.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            // With a null root, layout attributes on the inflated root view are not applied.
            View tabView = inflater.inflate(R.layout.item_arg_head, null);
            tab.setCustomView(tabView);

            TextView textView = (TextView) tabView.findViewById(R.id.txt_tab);
            textView.setText(TAB_TITLES[i]);

            ImageView imageView = (ImageView) tabView.findViewById(R.id.img_tab);
            imageView.setImageResource(TAB_ICONS[i]);

            tabLayout.addTab(tab);
        }

        // Registered after the tabs are added, so the automatic selection of the first tab does
        // not call onFirstTab.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int index = tab.getPosition();
                if (index == 0) {
                    listener.onFirstTab();
                } else {
                    listener.onSecondTab();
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
}
