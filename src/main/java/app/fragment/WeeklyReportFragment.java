/*
 * Shows a weekly report web page when the account is server-bound or a parent is logged in, and an
 * invite panel otherwise. onCreate picks the address, appending the user's ueid unless the role is
 * parent. onCreateView binds the views, chooses between the report and the empty state, and builds
 * the web view, which loads the address at once. For parents the uid cookie is synced before that
 * load. Each time the page becomes visible under the same conditions, it reloads.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardatia.cloudphone.R;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.AgentWebConfig;
import com.velnetec.platform.zwebview.DefaultWebClient;

public class WeeklyReportFragment extends BaseFragment {

    private FrameLayout inviteLayout;
    private TextView inviteText;
    private LinearLayout contentLayout;
    private View emptyView;
    private AgentWeb.PreAgentWeb preAgentWeb;
    private AgentWeb agentWeb;
    private String reportUrl = "https://kid.example/halo/report/";

    public WeeklyReportFragment() {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility hints can arrive before onCreateView, so the reload is skipped while
        // preAgentWeb is still null.
        if (isVisibleToUser && (GuideStore.isParentLogin() || UserConfigStore.isServerBind())) {
            if (preAgentWeb != null) preAgentWeb.go(reportUrl);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so initWeb already sees the final address.
        if (!RoleStore.isParent())
            reportUrl = "https://kid.example/halo/report/" + UserConfigStore.getUeid();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_weekly, container, false);
        contentLayout = view.findViewById(R.id.container);
        initViews(view);
        // Must follow initViews, because it reads the empty view and the invite panel.
        finishActivity();
        initWeb(contentLayout);
        return view;
    }

    private void finishActivity() {
        // Either condition shows the report. Otherwise the empty state is left as the layout set
        // it, and for a parent the invite panel switches to the add-a-child background and
        // wording.
        if (UserConfigStore.isServerBind() || GuideStore.isParentLogin()) {
            emptyView.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            return;
        }
        if (RoleStore.isParent()) {
            inviteLayout.setBackgroundResource(R.mipmap.agr_add_children);
            inviteText.setText(R.string.add_children);
        }
    }

    private void initViews(View view) {
        inviteLayout = view.findViewById(R.id.agr_invite);
        inviteLayout.setOnClickListener(this::onInviteClick);
        inviteText = view.findViewById(R.id.agr_invite_text);
        emptyView = view.findViewById(R.id.empty);
    }

    private void onInviteClick(View view) {
        FragmentRouter.navigateToPermission(getFragmentManager(), 1);
    }

    private void initWeb(LinearLayout linearLayout) {
        preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(linearLayout, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(-1, 1)
                .setAgentWebWebSettings(WebSettingsFactory.createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)//打开其他应用时，弹窗咨询用户是否前往其他应用
                .interceptUnkownUrl() //拦截找不到相关页面的Url
                .createAgentWeb()
                .ready();
        if (RoleStore.isParent())
            AgentWebConfig.syncCookie(reportUrl, "uid=" + RoleStore.getUid());
        agentWeb = preAgentWeb.get();
        preAgentWeb.go(reportUrl);
    }

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // Back only removes the fragment; the web view is torn down in onDestroy.
        removeFragment(getFragmentManager());
        return true;
    }
}
