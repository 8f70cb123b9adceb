/*
 * Lists children from a kid-list response, each with an avatar, a name and a check mark, and
 * tracks which child is picked. setData installs the response and preselects its kid_now. A tap on
 * a row moves selectedKidId and redraws, and the caller reads the choice back through
 * getSelectedKid. loadAvatars is true after setData and false after a tap, so redraws triggered
 * only by a selection leave the image views as they are instead of loading every avatar again.
 */
package app.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;

import retrofit.parent.ListKidApi;

public class KidListAdapter extends BaseAdapter {

    /**
     * Null until setData runs, and count and item lookups guard against that.
     */
    private ListKidApi.ListKidApiData kidData;
    private String selectedKidId;
    private boolean loadAvatars = true;
    private LayoutInflater inflater = LayoutInflater.from(DeviceInfo.getContext());

    public KidListAdapter() {
    }

    public void setData(ListKidApi.ListKidApiData data) {
        this.kidData = data;
        // The selection starts at the response's current child and persists only in this adapter
        // until a new setData.
        this.selectedKidId = data.kid_now;
        this.notifyDataSetChanged();
        // The flag is set after the notify call, and the rebinding it schedules then reloads
        // avatars for the fresh data.
        loadAvatars = true;
    }

    @Override
    public int getCount() {
        if (kidData == null) {
            // An adapter without data shows no rows, which also keeps getView from reading the
            // null kidData.
            return 0;
        }
        return kidData.kid_list.size();
    }

    @Override
    public Object getItem(int position) {
        if (kidData == null) {
            return null;
        }
        return kidData.kid_list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View conv, ViewGroup parent) {
        ViewHolder holder;
        if (conv == null) {
            conv = inflater.inflate(R.layout.list_kid_item, parent, false);
            holder = new ViewHolder();
            holder.row = conv;
            holder.avatar = (CircleImageView) conv.findViewById(R.id.children_icon);
            holder.nameText = (TextView) conv.findViewById(R.id.children_name);
            holder.checkMark = (ImageView) conv.findViewById(R.id.children_check);
            conv.setTag(holder);
        } else {
            holder = (ViewHolder) conv.getTag();
        }

        final ListKidApi.KidApiData item = kidData.kid_list.get(position);

        holder.nameText.setText(item.name);

        if (loadAvatars) {
            ImageLoader.load(item.himg, holder.avatar);
        }

        // TextUtils.equals accepts nulls and counts two nulls as equal, so a child without an id
        // is marked when no child is selected.
        if (TextUtils.equals(selectedKidId, item.kid)) {
            holder.checkMark.setImageResource(R.mipmap.kid_selected);
            // The selected mark is disabled and the others are enabled, so its drawable can follow
            // the enabled state.
            holder.checkMark.setEnabled(false);
        } else {
            holder.checkMark.setEnabled(true);
            holder.checkMark.setImageResource(R.mipmap.kid_select);
        }

        // The listener is set again on every bind so that a recycled row always refers to the
        // child it now shows.
        holder.row.setOnClickListener(view -> onKidSelected(item, view));
        return conv;
    }

    private void onKidSelected(ListKidApi.KidApiData item, View view) {
        selectedKidId = item.kid;
        notifyDataSetChanged();
        // Only redraws after this tap skip avatar loading, until the next setData turns loading
        // back on.
        loadAvatars = false;
    }

    public String getSelectedKid() {
        return selectedKidId;
    }

    private class ViewHolder {

        View row;
        CircleImageView avatar;
        ImageView checkMark;
        TextView nameText;

    }
}
