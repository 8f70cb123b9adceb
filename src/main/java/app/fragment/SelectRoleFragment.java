/*
 * First role screen. The parent or child button adds RoleParentFragment or RoleChildrenFragment on
 * top and reports role "1" or "2" to the server under the key "role". A successful report marks
 * the role as done in GuideStore; a failed one is ignored.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardatia.cloudphone.R;

public class SelectRoleFragment extends BaseFragment {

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
        View viewGroup = inflater.inflate(R.layout.fragment_select_role, container, false);
        viewGroup.setClickable(true);
        initViews(viewGroup);
        initData();
        return viewGroup;
    }

    private void initViews(View view) {
        view.findViewById(R.id.select_parent).setOnClickListener(this::onParentClick);
        view.findViewById(R.id.select_children).setOnClickListener(this::onChildrenClick);
    }

    private void initData() {
    }

    private void onParentClick(View view) {
        // The sub-screen opens at once without waiting for the report. Role "1" here means parent
        // and is a separate code from the gender value 1 stored on the next screen.
        new RoleParentFragment().addFragment(getFragmentManager());
        submitRole("1");
    }

    private void onChildrenClick(View view) {
        new RoleChildrenFragment().addFragment(getFragmentManager());
        submitRole("2");
    }

    /**
     * 远程更新角色数据
     *
     * @param role 角色值
     */
    private void submitRole(String role) {
        //选择 角色
        ReportActRequest.reportAct("role", role, new Pipe<Void, Void>() {
            // Only success is recorded; handleOutput does nothing, so after a failed report
            // markRoleSuccess is never called and nothing here sends the report again.
            @Override
            public void handleInput(Void result) {
                GuideStore.markRoleSuccess();
            }

            @Override
            public void handleOutput(Void error) {
            }
        });
    }
}
