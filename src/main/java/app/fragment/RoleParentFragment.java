/*
 * Lets a parent choose mother or father, with the status bar hidden from onCreate. Either choice
 * stores in RoleStore that the role step is done, that the user is a parent, and a gender of 1 for
 * father or 2 for mother, then moves on with showNextFragment.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class RoleParentFragment extends BaseFragment {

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
        View viewGroup = inflater.inflate(R.layout.fragment_role_parent, container, false);
        // A clickable root stops taps from reaching the role screen this fragment is added over.
        viewGroup.setClickable(true);
        initViews(viewGroup);
        initData();
        return viewGroup;
    }

    private void initViews(View view) {
        // The view id role_mather is wired to the mother handler, which stores gender 2.
        view.findViewById(R.id.role_mather).setOnClickListener(this::onMotherClick);
        view.findViewById(R.id.role_father).setOnClickListener(this::onFatherClick);
    }

    private void initData() {
    }

    private void onMotherClick(View view) {
        selectRole(2);
    }

    private void onFatherClick(View view) {
        selectRole(1);
    }

    /**
     * 角色选择
     *
     * @param gender 角色值
     */
    private void selectRole(int gender) {
        // Same order as in RoleChildrenFragment: every RoleStore write comes before
        // showNextFragment, and only the parent flag differs.
        RoleStore.setRoleFinish(true);
        RoleStore.setParent(true);
        RoleStore.setGender(gender);
        showNextFragment();
    }
}
