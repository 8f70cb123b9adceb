/*
 * Lets a child choose boy or girl, with the status bar hidden from onCreate. Either choice stores
 * in RoleStore that the role step is done, that the user is not a parent, and a gender of 1 for
 * boy or 2 for girl, then moves on with showNextFragment.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class RoleChildrenFragment extends BaseFragment {

    @Override
    public void setUserVisibleHint(boolean hidden) {
        super.setUserVisibleHint(hidden);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View viewGroup = inflater.inflate(R.layout.fragment_role_children, container, false);

        // A clickable root stops taps from reaching the role screen this fragment is added over.
        viewGroup.setClickable(true);
        initViews(viewGroup);
        initData();
        return viewGroup;
    }

    private void initViews(View view) {
        view.findViewById(R.id.role_boy).setOnClickListener(this::onBoyClick);
        view.findViewById(R.id.role_girl).setOnClickListener(this::onGirlClick);
    }

    private void initData() {
    }

    private void onGirlClick(View view) {
        selectRole(2);
    }

    private void onBoyClick(View view) {
        selectRole(1);
    }

    /**
     * All RoleStore writes happen before showNextFragment, so they are stored by the time the next
     * screen starts.
     */
    private void selectRole(int gender) {
        RoleStore.setRoleFinish(true);
        RoleStore.setParent(false);
        RoleStore.setGender(gender);
        showNextFragment();
    }
}
