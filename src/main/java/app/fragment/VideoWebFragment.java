/*
 * Loads a video tip page in an embedded web view that fills the layout's container, with the
 * status bar hidden while it is shown. addFragment overlays the fragment and builds the page
 * address from its first argument and the ROM name. onCreateView then sets up the web view and
 * loads that address. The fragment forwards resume, pause and destroy to the web view's lifecycle,
 * and back removes it and shows the status bar again.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;

public class VideoWebFragment extends BaseFragment {

    private String url;
    private AgentWeb agentWeb;

    public VideoWebFragment() {
    }

    @Override
    public void addFragment(FragmentManager fragmentManager, Object... args) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(android.R.id.content, this, getClass().getName());
        transaction.commitAllowingStateLoss();
        // The address is fixed here and loaded later by onCreateView without being rebuilt. With
        // no argument it stays null.
        if (args.length > 0)
            url = "http://kid.example/halo/vtip/" + args[0] + "/" + DeviceInfo.getRomName();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideStatusBar();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_web, container, false);
        initWeb(view.findViewById(R.id.container));
        return view;
    }

    private void initWeb(LinearLayout linearLayout) {
        AgentWeb.PreAgentWeb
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
        // The instance is kept for the lifecycle calls, and the page load starts right after it is
        // built.
        agentWeb = preAgentWeb.get();
        preAgentWeb.go(url);
    }

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        // The web view is paused here and torn down in onDestroy.
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Covers a destroy that happens without a created view, when initWeb never ran.
        if (agentWeb != null)
            agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        removeFragment(getFragmentManager());
        showStatusBar();
        return true;
    }
}
