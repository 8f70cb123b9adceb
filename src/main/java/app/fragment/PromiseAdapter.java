/*
 * Shows promise records in a RecyclerView. An optional header view can sit at position 0, and a
 * single placeholder row appears when the list is empty. getItemViewType and getItemCount reserve
 * those extra positions, and getDataPosition removes the header offset again before indexing
 * promises. In each record row the other party is on top and the viewer is on the bottom, chosen
 * by RoleStore.isParent. A tap on the top star of an active promise sends a "star" action through
 * ActPromiseRequest, and the outcome goes back through the AgreementListener.
 */
package app.fragment;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import retrofit.ActPromiseApi;
import retrofit.ListPromiseApi;

public class PromiseAdapter extends RecyclerView.Adapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_EMPTY = 2;

    private static final String TAG = "AgrAdapter";

    /**
     * The holder constructor compares its view with this field by identity to recognise the
     * header, so the header holder skips all child lookups.
     */
    private View headerView;
    /**
     * Reassigned on each placeholder inflation before its holder is built, since the holder
     * constructor compares against it to skip the lookups.
     */
    private View emptyView;
    private final List<ListPromiseApi.PromiseResultData> promises = new ArrayList<>();
    private AgreementListener listener;

    private LayoutInflater inflater = LayoutInflater.from(DeviceInfo.getContext());

    public PromiseAdapter(AgreementListener l) {
        this.listener = l;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public PromiseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        PromiseViewHolder holder;
        // Only getItemViewType hands out TYPE_HEADER, and only while a header is set, so the null
        // check holds whenever this type arrives.
        if (headerView != null && viewType == TYPE_HEADER) {
            holder = new PromiseViewHolder(headerView);
        } else if (viewType == TYPE_EMPTY) {
            // The field must point at this view before the holder is created, or the constructor
            // would try to look up record widgets in the placeholder layout.
            emptyView = inflater.inflate(R.layout.fragment_agreement_empty, parent, false);
            holder = new PromiseViewHolder(emptyView);
        } else {
            View view = inflater.inflate(R.layout.agr_item, parent, false);
            holder = new PromiseViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder(((PromiseViewHolder) holder), position);
    }

    public void setHeaderView(View view) {
        headerView = view;
        // Adding the header shifts every row down one, and only the new position 0 is announced.
        notifyItemInserted(0);
    }

    public void setPromises(List<ListPromiseApi.PromiseResultData> data) {
        promises.clear();
        promises.addAll(data);
        notifyDataSetChanged();
    }

    public void bindHolder(@NonNull PromiseViewHolder holder, final int position) {
        // Header and placeholder holders were built without child views, so there is nothing to
        // bind for them.
        if (headerView != null && getItemViewType(position) == TYPE_HEADER) {
            return;
        }

        if (getItemViewType(position) == TYPE_EMPTY) {
            return;
        }
        // Uses the holder's layout position rather than the position argument. With a header,
        // layout position 3 becomes promise index 2.
        final int dataPosition = getDataPosition(holder);
        final ListPromiseApi.PromiseResultData promiseResultData = promises.get(dataPosition);

        if (dataPosition == 0) {
            holder.firstItem.setVisibility(View.VISIBLE);
        } else {
            holder.firstItem.setVisibility(View.GONE);
        }

        // Status 3 disables the label and hides the top star, status 2 enables it and shows the
        // star, and any other value leaves both as they were.
        holder.updateStatus(promiseResultData.status, promiseResultData.pid);

        // For a parent viewer the child is on top, with the kid's picture, name and ikdo text, and
        // the parent is on the bottom with ipdo.
        if (RoleStore.isParent()) {
            ImageLoader.load(UserConfigStore.getChildrenImg(), holder.topIcon);
            RoleStore.getGender();
            if (TextUtils.isEmpty(GuideStore.getParentHeadImg())) {
                // Without a stored parent picture, gender code 1 selects dad_img and any other
                // value selects mom_img.
                if (RoleStore.getGender() == 1) {
                    holder.bottomIcon.setImageResource(R.mipmap.dad_img);
                } else {
                    holder.bottomIcon.setImageResource(R.mipmap.mom_img);
                }
            } else {
                ImageLoader.load(GuideStore.getParentHeadImg(), holder.bottomIcon);
            }

            holder.topAgrText.setText(SelectDialogHelper.formatJsonList(promiseResultData.ikdo));

            holder.bottomAgrText.setText(SelectDialogHelper.formatJsonList(promiseResultData.ipdo));

            // The top star toggles between its selected and unselected images, while the bottom
            // star is hidden with INVISIBLE so the row keeps its layout space.
            if (promiseResultData.iHasStar()) {
                holder.topStar.setImageResource(R.mipmap.agr_star_selected);
            } else {
                holder.topStar.setImageResource(R.mipmap.agr_star_select);
            }

            if (promiseResultData.pHasStar()) {
                holder.bottomStar.setVisibility(View.VISIBLE);
            } else {
                holder.bottomStar.setVisibility(View.INVISIBLE);
            }

            holder.topText.setText(UserConfigStore.getKidName());
        } else {
            // For a child viewer the sides swap: the parent's picture and ipdo text go on top, and
            // the star flags swap with them.
            ImageLoader.load(GuideStore.getParentHeadImg(), holder.topIcon);
            holder.topAgrText.setText(SelectDialogHelper.formatJsonList(promiseResultData.ipdo));
            holder.bottomAgrText.setText(SelectDialogHelper.formatJsonList(promiseResultData.ikdo));

            if (promiseResultData.pHasStar()) {
                holder.topStar.setImageResource(R.mipmap.agr_star_selected);
            } else {
                holder.topStar.setImageResource(R.mipmap.agr_star_select);
            }

            if (promiseResultData.iHasStar()) {
                holder.bottomStar.setVisibility(View.VISIBLE);
            } else {
                holder.bottomStar.setVisibility(View.INVISIBLE);
            }

            // With no stored child picture, the default avatar is chosen by gender.
            if (!TextUtils.isEmpty(UserConfigStore.getChildrenImg())) {
                ImageLoader.load(UserConfigStore.getChildrenImg(), holder.bottomIcon);
            } else if (RoleStore.getGender() == 1) {
                holder.bottomIcon.setImageResource(R.mipmap.boy_img);
            } else {
                holder.bottomIcon.setImageResource(R.mipmap.girl_img);
            }

            holder.topText.setText(R.string.parent_promise);
        }

        // Only status 2, the state in which updateStatus shows the top star, gets a star tap
        // handler.
        if (promiseResultData.status == 2) {
            holder.topStar.setOnClickListener(view -> onStarClick(promiseResultData, view));
        }

        // The position passed on counts the header row when there is one, unlike dataPosition.
        holder.itemView.setOnClickListener(v -> onItemClick(position, promiseResultData, v));
    }

    private void onStarClick(final ListPromiseApi.PromiseResultData promise, View view) {
        // The Pipe carries a successful reply through handleInput and an error message through
        // handleOutput. Both are cast to the types this method expects.
        ActPromiseRequest.request(new Pipe() {
            @Override
            public void handleOutput(Object o) {
                onError(((String) o));
            }

            @Override
            public void handleInput(Object o) {
                onResult(((ActPromiseApi.ActPromiseApiResult) o));
            }

            public void onResult(ActPromiseApi.ActPromiseApiResult res) {
                // A reply with data reports the star flag for the viewer's own side, read from the
                // promise object captured at bind time, along with the returned motto. A reply
                // without data, or an error, asks the host to finish instead.
                if (res.data != null) {
                    if (RoleStore.isParent()) {
                        listener.onStarResult(promise.iHasStar(), res.data.motto);
                    } else {
                        listener.onStarResult(promise.pHasStar(), res.data.motto);
                    }
                } else {
                    listener.finishActivity();
                }
            }

            public void onError(String msg) {
                listener.finishActivity();
            }
        }, promise.pid, "star");

    }

    private void onItemClick(int position, ListPromiseApi.PromiseResultData data, View view) {
        // Reads the listener once and checks it for null, so the tap does nothing when no listener
        // is attached.
        AgreementListener l = listener;
        if (l != null) {
            l.onItemClick(position, data);
        }
    }

    public int getDataPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        if (headerView != null) {
            position--;
        }
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        // With no promises every non-header position is the placeholder, and getItemCount makes
        // sure exactly one exists.
        if (promises.isEmpty()) {
            return TYPE_EMPTY;
        }
        return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Examples: no promises with a header gives 2 rows, the header plus the placeholder; 3
        // promises with a header gives 4.
        int count = promises.size();
        if (count == 0) {
            count++;
        }
        if (headerView != null) {
            count++;
        }
        return count;
    }

    /**
     * An inner class, because its constructor reads the adapter's headerView and emptyView fields.
     */
    class PromiseViewHolder extends RecyclerView.ViewHolder {

        View firstItem;
        TextView label;

        CircleImageView topIcon;
        TextView topText;
        TextView topAgrText;

        ImageView topStar;
        ImageView bottomStar;

        TextView bottomAgrText;
        CircleImageView bottomIcon;

        public PromiseViewHolder(View itemView) {
            super(itemView);
            // Header and placeholder holders leave every widget field null, so nothing may bind
            // them past the early returns in bindHolder.
            if (itemView == headerView) {
                return;
            }

            if (itemView == emptyView) {
                return;
            }

            firstItem = itemView.findViewById(R.id.agr_item_first);
            label = (TextView) itemView.findViewById(R.id.agr_label);

            topIcon = (CircleImageView) itemView.findViewById(R.id.top_icon);
            topText = (TextView) itemView.findViewById(R.id.top_text);
            topAgrText = (TextView) itemView.findViewById(R.id.top_agr);

            topStar = (ImageView) itemView.findViewById(R.id.top_parent_star_day);
            bottomStar = (ImageView) itemView.findViewById(R.id.bottom_my_star_day);

            bottomAgrText = (TextView) itemView.findViewById(R.id.bottom_agr);
            bottomIcon = (CircleImageView) itemView.findViewById(R.id.bottom_icon);
        }

        public void updateStatus(int status, String pid) {
            if (status == 3) {
                label.setEnabled(false);
                label.setText(R.string.agr_finish);
                topStar.setVisibility(View.INVISIBLE);
            } else if (status == 2) {
                label.setEnabled(true);
                label.setText(R.string.agr_conduct);
                topStar.setVisibility(View.VISIBLE);
            }
        }
    }


}
