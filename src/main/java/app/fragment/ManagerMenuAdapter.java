/*
 * Shows a fixed menu of icon-and-title entries in a RecyclerView and routes each tap by the
 * entry's type code. The entries come from a static list built once when the class loads. Each
 * bind attaches a click listener: types from 100 up open a feature fragment directly, and the
 * others open a web page for the type. When no parent is logged in, they open a permission page
 * instead. Every fragment change goes through the FragmentManager passed to the constructor.
 */
package app.fragment;

import android.support.v4.app.FragmentManager;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

import java.util.ArrayList;
import java.util.List;

public class ManagerMenuAdapter extends RecyclerView.Adapter {
    
    static class ManagerItem {
        
        @DrawableRes
        final int iconRes;
        
        @StringRes
        final int titleRes;
        
        /**
         * Routing code used by onItemClick. Every listed value is below 100, so each of these
         * entries takes the launchPage path.
         */
        final int type;
        
        ManagerItem(@DrawableRes int iconRes, @StringRes int titleRes, int type) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.type = type;
        }
        
    }
    
    /**
     * The list order is the display order; getItemCount and bindHolder index straight into it.
     */
    private static final List<ManagerItem> ITEMS = new ArrayList<>();
    
    static {
        ITEMS.add(new ManagerItem(R.mipmap.report_p, R.string.data_weekly, 14));
        ITEMS.add(new ManagerItem(R.mipmap.locate, R.string.locate, 3));
        ITEMS.add(new ManagerItem(R.mipmap.snap, R.string.snap, 4));
        ITEMS.add(new ManagerItem(R.mipmap.devapps, R.string.devapps, 2));
        ITEMS.add(new ManagerItem(R.mipmap.kid_rule, R.string.kid_rule, 13));
        ITEMS.add(new ManagerItem(R.mipmap.devsleep, R.string.devsleep, 12));
        ITEMS.add(new ManagerItem(R.mipmap.devrest, R.string.devrest, 11));
        ITEMS.add(new ManagerItem(R.mipmap.advanced_setting, R.string.advanced_setting, 5));
    }
    
    private LayoutInflater inflater;
    
    /**
     * Despite the name, this holds a FragmentManager, which every fragment change in this adapter
     * uses.
     */
    private final FragmentManager activity;
    
    public ManagerMenuAdapter(FragmentManager activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(DeviceInfo.getContext());
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    @NonNull
    public ManagerViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; attachToRoot is false because the
        // RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.manager_item, parent, false);
        ManagerViewHolder holder = new ManagerViewHolder(view);
        // bindViews must run before bind, which writes to the icon and title views it looks up.
        holder.bindViews();
        return holder;
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((ManagerViewHolder) holder, position);
    }
    
    public void bindHolder(@NonNull ManagerViewHolder holder, int position) {
        // The position must be within ITEMS, or get throws.
        ManagerItem item = ITEMS.get(position);
        holder.bind(item);
    }
    
    @Override
    public int getItemCount() {
        return ITEMS.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // Returns the superclass value, so every row shares one view type and one layout.
        return super.getItemViewType(position);
    }
    
    class ManagerViewHolder extends RecyclerView.ViewHolder {
        
        private ImageView icon;
        
        private TextView title;
        
        public ManagerViewHolder(View itemView) {
            super(itemView);
        }
        
        public void bindViews() {
            icon = (ImageView) itemView.findViewById(R.id.manager_img);
            title = (TextView) itemView.findViewById(R.id.manager_des);
        }
        
        public void bind(ManagerItem item) {
            // The listener is set again on every bind, so a recycled holder routes taps to the
            // item it currently shows.
            itemView.setOnClickListener(v -> onItemClick(item, v));
            title.setText(item.titleRes);
            icon.setImageResource(item.iconRes);
        }
        
        private void onItemClick(ManagerItem item, View view) {
            // types from 100 up open their feature directly
            if (100 <= item.type) {
                launchFeature(item.type);
            } else {
                launchPage(item.type);
            }
        }
        
    }
    
    private void launchFeature(int type) {
        // Only type 100 has a case; any other type from 100 up does nothing.
        switch (type) {
            case 100:
                new KidRuleFragment().replaceFragment(activity);
                break;
        }
    }
    
    private void launchPage(int type) {
        // With a parent logged in, the web page opens for this type; otherwise the permission page
        // opens with the argument 2.
        if (GuideStore.isParentLogin()) {
            new WebPageFragment().replaceFragment(activity, type);
        } else {
            FragmentRouter.navigateToPermission(activity, 2);
        }
    }
    
}
