/*
 * Shows a fixed list of 17 rows in a RecyclerView: a "select year" header at position 0, then 16
 * clickable year rows. Clicking a year row reports its year to the listener given at construction.
 * startYear is fixed from the current year when the adapter is created, so the range does not move
 * while the adapter lives.
 */
package app.fragment;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

import java.util.Calendar;

public class YearAdapter extends RecyclerView.Adapter {
    
    /**
     * One header row plus 16 year rows.
     */
    private final int yearCount = 17;
    
    /**
     * Three years before the current year; this is the last year listed.
     */
    private int startYear = Calendar.getInstance().get(Calendar.YEAR) - 3;
    
    private  LayoutInflater inflater;
    
    private final OnYearClickListener listener;
    
    public YearAdapter(OnYearClickListener listener) {
        this.listener = listener;
        inflater = LayoutInflater.from(DeviceInfo.getContext());
    }
    
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((YearViewHolder) holder, position);
    }
    
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    
    @NonNull
    public YearViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without a parent, so the root layout parameters from the item layout are not
        // applied.
        View view = inflater.inflate(R.layout.select_years_item, null);
        YearViewHolder holder = new YearViewHolder(view);
        holder.bindViews();
        return holder;
    }
    
    public void bindHolder(@NonNull YearViewHolder holder, int position) {
        holder.bind(position);
    }
    
    
    @Override
    public int getItemCount() {
        return yearCount;
    }
    
    class YearViewHolder extends RecyclerView.ViewHolder {
        
        private  View itemView;
        
        private TextView yearText;
        
        public YearViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
        
        public void bindViews() {
            yearText = (TextView) itemView.findViewById(R.id.year);
        }
        
        public void bind(int position) {
            // The header row uses a different text, color and size, and no click listener is set
            // for it.
            if (position == 0) {
                yearText.setText(R.string.select_year);
                yearText.setTextColor(
                    DeviceInfo.getContext().getResources().getColor(R.color.color3));
                yearText.setTextSize(14f);
            } else {
                // Years run in ascending order from startYear - 15 at position 1 to startYear at
                // position 16. For example, with a startYear of Y, position 1 gives Y - 17 + 1 + 1
                // = Y - 15.
                int year = startYear - yearCount + position + 1;
                yearText.setText(year + " " + DialogUtil.getString(R.string.year));
                yearText.setTextColor(
                    DeviceInfo.getContext().getResources().getColor(R.color.fount_color1));
                yearText.setTextSize(16f);
                // The year is captured by the lambda, so a recycled holder reports the year it
                // currently shows.
                itemView.setOnClickListener(v -> onYearClicked(year, v));
            }
        }
        
        private void onYearClicked(int year, View view) {
            listener.onClick(year);
        }
        
    }
    
    public interface OnYearClickListener {
        
        void onClick(int year);
        
    }
    
}
