/*
 * Hosts an in-app web page chosen by an integer page type passed as the first argument to
 * replaceFragment. applyArgs maps that type to a URL and a toolbar title. Some types use a fixed
 * address, some take it from the second argument, and type 14 appends the user id for non-parents.
 * When the view is created, the header is set up and an AgentWeb view is built inside the
 * container. The uid cookie is then synced or all cookies are cleared, and the URL is loaded. The
 * web view's lifecycle follows the fragment's resume, pause and destroy.
 */
package app.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gardatia.cloudphone.R;
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.AgentWebConfig;
import com.velnetec.platform.zwebview.DefaultWebClient;

/**
 * 加载web页面
 */

public class WebPageFragment extends BaseFragment {

    private String url;
    /**
     * String resource used as the toolbar title; it stays 0 if no case sets it.
     */
    private int titleRes;
    private AgentWeb webView;
    /**
     * Also decides the header: type 9 hides the toolbar and shows a bare back arrow instead.
     */
    private int pageType;


    @Override
    public void replaceFragment(FragmentManager fm, Object... obj) {
        // With no arguments, url and titleRes keep their current values, which are null and 0 on a
        // fresh instance.
        if (obj.length > 0) {
            applyArgs(obj);
        }

        super.replaceFragment(fm, obj);
    }

    private void applyArgs(Object... obj) {
        // obj[0] must be a boxed int. Types 6, 7 and 8 also need a String URL in obj[1], or the
        // index or cast fails.
        pageType = (int) obj[0];
        switch (pageType) {
            case 1:
                //孩子学习数据周报
                url = "http://portal.example/halo/kidstat";
                titleRes = R.string.data_weekly;
                break;
            case 2:
                //应用管理界面
                url = "http://portal.example/halo/devapps";
                titleRes = R.string.devapps;
                break;
            case 3:
                //位置定位界面
                url = "http://portal.example/halo/locate";
                titleRes = R.string.locate;
                break;
            case 4:
                //查看快照界面
                url = "http://portal.example/halo/snap";
                titleRes = R.string.snap;
                break;
            case 5:
                //高级设置界面
                url = "http://portal.example/halo/advset3";
                titleRes = R.string.advanced_setting;
                break;
            case 6:
                //解锁设备界面
                url = (String) obj[1];
                titleRes = R.string.unlock_devices;
                break;
            case 7:
                //加\解锁指南界面
                titleRes = R.string.unlock;
                url = (String) obj[1];
                break;
            case 8:
                // 功能详细说明
                titleRes = R.string.app_introduce;
                url = (String) obj[1];
                break;
            case 9:
                // 隐私条款
                titleRes = R.string.title_clause;
                url = "file:///android_asset/privacy.html";
                break;
            case 10:
                //常见问题
                titleRes = R.string.common_problem;
                url = "http://portal.example/halo/faq/";
                break;
            case 11:
                //休息时间设置
                titleRes = R.string.devrest;
                url = "http://portal.example/halo/devrest/";
                break;
            case 12:
                //就寝时间
                titleRes = R.string.devsleep;
                url = "http://portal.example/halo/devsleep/";
                break;
            case 13:
                //孩子使用规则
                titleRes = R.string.kid_rule;
                url = "http://portal.example/halo/devhour/";
                break;
            case 14:
                //周报
                url = "http://portal.example/halo/report/";

                // Non-parent users get their ueid appended to the report address; parents load the
                // base address.
                if (!RoleStore.isParent()) {
                    url += UserConfigStore.getUeid();
                }

                titleRes = R.string.data_weekly;
                break;
            case 15:
                url = "http://portal.example/halo/edutip/";
                titleRes = R.string.t_edutip;
                break;
            // Unknown types leave url and titleRes unchanged, so whatever url already holds is
            // loaded.
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_web, container, false);

        // The web view is placed inside this container rather than the root layout.
        LinearLayout container2 = view.findViewById(R.id.container);

        //初始化视图
        bindViews(view);

        //加载web界面
        loadWeb(container2);

        return view;
    }

    private void bindViews(View view) {
        EduToolbar toolbar = view.findViewById(R.id.toolbar);

        ImageView back = view.findViewById(R.id.back);

        // Only the privacy page, type 9, uses the plain back arrow; every other type shows the
        // titled toolbar.
        if (pageType == 9) {
            toolbar.setVisibility(View.GONE);
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(this::onBackClick);
        } else {
            back.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setBackOnClick(this::onCloseClick);
            toolbar.setTitleText(titleRes);
        }
    }

    private void onBackClick(View view) {
        handleBackPressed();
    }

    private void onCloseClick(View view) {
        handleBackPressed();
    }

    private void loadWeb(LinearLayout container) {
        // Builds a full-size web view (-1 is MATCH_PARENT) with the default indicator and shared
        // settings. It adds a retry error page for main-frame failures and strict security checks.
        // It also asks before opening other apps and intercepts unknown URL schemes.
        AgentWeb.PreAgentWeb preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(container, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(-1, 1)
                .setAgentWebWebSettings(WebSettingsFactory.createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();

        // With no uid, every stored cookie is cleared. Otherwise a uid cookie is synced for this
        // URL before loading, so the first request already carries it.
        if (TextUtils.isEmpty(RoleStore.getUid()))
            AgentWebConfig.removeAllCookies();
        else
            AgentWebConfig.syncCookie(url, "uid=" + RoleStore.getUid());

        // Kept so the lifecycle overrides below can forward to the web view.
        webView = preAgentWeb.get();

        preAgentWeb.go(url);
    }

    @Override
    public void onResume() {
        // webView is assigned in onCreateView, so these forwards rely on the view having been
        // created. The web view is resumed before super and paused or destroyed before super as
        // well.
        webView.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        webView.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        webView.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean handleBackPressed() {
        // Back always removes the whole fragment instead of stepping back through the page
        // history.
        removeFragment(getFragmentManager());
        return true;
    }
}
