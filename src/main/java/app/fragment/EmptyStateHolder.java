/*
 * Switches a row between an empty-list view, a default view and neither. For the parent role
 * without a parent login, on a public list, the default view shows whatever isEmpty says.
 * Otherwise the empty view shows only when isEmpty is true, and both views are hidden when the
 * list has content.
 */
package app.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gardatia.cloudphone.R;

public class EmptyStateHolder extends RecyclerView.ViewHolder {
    private final View emptyView;
    private final View emptyDefaultView;

    public EmptyStateHolder(View itemView) {
        super(itemView);
        emptyView = itemView.findViewById(R.id.f_empty);
        emptyDefaultView = itemView.findViewById(R.id.f_empty_default);
    }

    public void updateEmptyState(boolean isEmpty, boolean isPublic) {
        if (RoleStore.isParent() && !GuideStore.isParentLogin() && isPublic) {
            emptyView.setVisibility(View.GONE);
            emptyDefaultView.setVisibility(View.VISIBLE);
        } else if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyDefaultView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            emptyDefaultView.setVisibility(View.GONE);
        }
    }
}
