/*
 * Backs a list widget with one text row per string, with rows inflated through the
 * application-wide context from DeviceInfo. The adapter holds its own list and fills it from the
 * caller's list. Changes to the caller's list therefore appear only after setItems, which refills
 * the copy and asks the widget to redraw.
 */
package app.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapter extends BaseAdapter {

    /**
     * Final, so its contents are replaced in place and the list object itself is never reassigned.
     */
    private final List<String> items = new ArrayList<>();
    private LayoutInflater inflater;

    public ContentAdapter(List<String> data) {
        this.items.clear();
        this.items.addAll(data);
        inflater = LayoutInflater.from(DeviceInfo.getContext());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids do not follow a string when setItems reorders the data.
        return position;
    }

    @Override
    public View getView(final int position, View conv, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, which skips the findViewById
        // lookup on every scroll.
        if (conv == null) {
            conv = inflater.inflate(R.layout.agr_content_item, null);
            holder = new ViewHolder();
            holder.contentText = ((TextView) conv.findViewById(R.id.item_content));
            conv.setTag(holder);
        } else {
            holder = (ViewHolder) conv.getTag();
        }

        holder.contentText.setText(items.get(position));
        return conv;
    }

    public void setItems(List<String> data) {
        // Clearing first makes setItems replace the data rather than append to it.
        this.items.clear();
        this.items.addAll(data);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView contentText;
    }

}
