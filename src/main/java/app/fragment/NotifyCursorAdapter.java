/*
 * Binds notification rows from a Cursor into list items, each showing a type icon, a title and a
 * time. newView inflates notify_item and caches its child views in a ViewHolder tag. bindView then
 * only fills those views, converting each row through NotifyHelper.fromCursor.
 */
package app.fragment;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;

public class NotifyCursorAdapter extends CursorAdapter {

    /**
     * Starts with no cursor and with auto-requery off, so rows appear only once a cursor is
     * supplied, for example through changeCursor.
     */
    public NotifyCursorAdapter() {
        super(DeviceInfo.getContext(), null, false);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = View.inflate(context, R.layout.notify_item, null);
        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.notify_type);
        holder.title = view.findViewById(R.id.notify_title);
        holder.time = view.findViewById(R.id.notify_time);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        NotifyItem notifyItem = NotifyHelper.fromCursor(cursor);
        // Any type that is not location gets the screen icon.
        if (notifyItem.isLocation()) {
            holder.icon.setImageResource(R.mipmap.notify_location);
        } else {
            holder.icon.setImageResource(R.mipmap.notify_screen);
        }
        holder.title.setText(notifyItem.title);
        holder.time.setText(notifyItem.getTime());
    }

    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView time;

    }

}
