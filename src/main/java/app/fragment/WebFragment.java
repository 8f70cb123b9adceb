/*
 * Shows an in-app web page for either follow us or about us, chosen by the page type given to
 * addFragment. onCreateView sets the toolbar title to match and builds an AgentWeb into the
 * container, which loads the matching page. The resume, pause and destroy callbacks are forwarded
 * to the web view's lifecycle.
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
import com.velnetec.edu.mate.view.EduToolbar;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.DefaultWebClient;

public class WebFragment extends BaseFragment {
    /**
     * Page types for addFragment. Any other value, including the default 0, is treated as follow
     * us.
     */
    public static final int TYPE_FOLLOW_US = 1;
    public static final int TYPE_ABOUT_US = 2;

    private AgentWeb agentWeb;
    private int pageType;

    @Override
    public void addFragment(final FragmentManager manager, final Object... args) {
        final FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragmentTransaction.add(android.R.id.content, this, getClass().getName());
        fragmentTransaction.commitAllowingStateLoss();

        // A commit is scheduled rather than run at once, so pageType is set here before
        // onCreateView reads it. args[0] must be an Integer; without args, pageType stays 0.
        if (args.length > 0) {
            pageType = (int) args[0];
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container,
            @Nullable final Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.fragment_settings_web, container, false);

        final LinearLayout onHandle = contentView.findViewById(R.id.client_settings_container);
        final EduToolbar toolbar = contentView.findViewById(R.id.client_settings_toolbar);

        contentView.setClickable(true);

        toolbar.setBackOnClick(v -> onBackClick(v));
        // The title and the page use the same test, so any type other than TYPE_ABOUT_US shows
        // follow us.
        if (pageType == TYPE_ABOUT_US) {
            toolbar.setTitleText(R.string.about_us);
        } else {
            toolbar.setTitleText(R.string.follow_us);
        }
        initWeb(onHandle);
        return contentView;
    }

    private void onBackClick(final View v) {
        handleBackPressed();
    }

    private void initWeb(final LinearLayout container) {
        // The web view fills the container, since -1 is MATCH_PARENT for both sides. It shows the
        // given error layout with its retry button when the main frame fails, uses the ASK setting
        // for opening other pages, and intercepts unknown URLs.
        final AgentWeb.PreAgentWeb preAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(container, new LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator(-1, 1)
                .setAgentWebWebSettings(WebSettingsFactory.createWebSettings())
                .setMainFrameErrorView(R.layout.net_error_page, R.id.net_error_retry)
                .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                .interceptUnkownUrl()
                .createAgentWeb()
                .ready();
        // Kept so the lifecycle callbacks below can reach the web view.
        agentWeb = preAgentWeb.get();
        if (pageType == TYPE_ABOUT_US) {
            preAgentWeb.go("http://portal.example/about/");
        } else {
            preAgentWeb.go("http://portal.example/welcome/");
        }
    }

    @Override
    public void onResume() {
        // agentWeb is assigned in onCreateView, so these callbacks rely on the view having been
        // built.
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
        removeFragment(getFragmentManager());
        return true;
    }
}
