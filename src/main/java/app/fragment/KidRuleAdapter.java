/*
 * Offers nine fixed choices, "unlimited" at index 0 and then 1 to 8 hours, and highlights the
 * chosen row. The starting choice is read once from GuideStore.getMaxHour when the adapter is
 * created. A tap moves the choice and redraws all rows, and the caller reads the result from
 * getSelectedIndex, where the index equals the hour count.
 */
package app.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

public class KidRuleAdapter extends BaseAdapter {

    /**
     * A stored value outside 0 to 8 highlights no row until the user taps one.
     */
    private int selectedIndex = GuideStore.getMaxHour();
    private LayoutInflater inflater = LayoutInflater.from(DeviceInfo.getContext());

    @Override
    public int getCount() {
        // Index 0 plus one row for each of 1 to 8 hours.
        return 9;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.kid_rule_item, parent, false);
            holder = new ViewHolder();
            holder.row = convertView;
            holder.selectedMark = convertView.findViewById(R.id.selected);
            holder.ruleText = ((TextView) convertView.findViewById(R.id.kid_rule_text));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Color and mark are set on both branches because recycled rows may carry the highlight of
        // another position.
        if (selectedIndex == position) {
            holder.ruleText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color1));
            holder.selectedMark.setVisibility(View.VISIBLE);
        } else {
            holder.ruleText.setTextColor(DeviceInfo.getContext().getResources().getColor(R.color.color7));
            holder.selectedMark.setVisibility(View.GONE);
        }

        if (position == 0) {
            holder.ruleText.setText(R.string.unlimited);
        } else {
            // For example, position 3 shows "3" followed by the localized hour string.
            holder.ruleText.setText(position + DialogUtil.getString(R.string.hour));
        }

        // The listener captures this bind's position, so a recycled row selects the index it
        // currently shows.
        holder.row.setOnClickListener(view -> selectItem(position, view));
        return convertView;
    }

    private void selectItem(int position, View view) {
        selectedIndex = position;
        notifyDataSetChanged();
    }


    public int getSelectedIndex() {
        return selectedIndex;
    }

    private class ViewHolder {
        View row;
        View selectedMark;
        TextView ruleText;
    }
}
