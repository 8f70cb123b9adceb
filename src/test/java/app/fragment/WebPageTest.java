package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.AgentWebConfig;
import com.velnetec.platform.zwebview.DefaultWebClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * A web page as the app's web screens build it: AgentWeb in a fragment, WebSettingsFactory's
 * settings, the uid cookie, the error view with its retry, and WebErrorController told of the error.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String URL = "http://portal.example/halo/report/";

    /** Builds the page the way WebPageFragment does; the error layout is a framework one. */
    public static class PageFragment extends Fragment {
        String uid;
        int errors;
        LinearLayout container;
        AgentWeb agentWeb;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            container = new LinearLayout(getActivity());
            AgentWeb.PreAgentWeb preAgentWeb = AgentWeb.with(this)
                    .setAgentWebParent(container, new LinearLayout.LayoutParams(-1, -1))
                    .useDefaultIndicator(-1, 1)
                    .setAgentWebWebSettings(WebSettingsFactory.createWebSettings())
                    .setMainFrameErrorView(android.R.layout.simple_list_item_1, android.R.id.text1)
                    .setAgentWebUIController(new WebErrorController(() -> errors++))
                    .setSecurityType(AgentWeb.SecurityType.STRICT_CHECK)
                    .setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays.ASK)
                    .interceptUnkownUrl()
                    .createAgentWeb()
                    .ready();
            if (TextUtils.isEmpty(uid))
                AgentWebConfig.removeAllCookies();
            else
                AgentWebConfig.syncCookie(URL, "uid=" + uid);
            agentWeb = preAgentWeb.get();
            preAgentWeb.go(URL);
            return container;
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
    }

    private ActivityController<FragmentActivity> controller;

    private PageFragment open(String uid) {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        PageFragment fragment = new PageFragment();
        fragment.uid = uid;
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static WebView webViewOf(PageFragment fragment) {
        return (WebView) ((ViewGroup) fragment.container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void pageOpensAtUrlWithUidCookieAndFollowsTheFragment() {
        PageFragment fragment = open("42");
        WebView webView = webViewOf(fragment);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("uid=42"));

        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertEquals(0, fragment.container.getChildCount());
    }

    @Test
    public void noUidClearsTheCookie() {
        AgentWebConfig.syncCookie(URL, "uid=42");
        open("");
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndRetryReloads() {
        PageFragment fragment = open("42");
        WebView webView = webViewOf(fragment);
        ShadowWebView shadow = shadowOf(webView);
        ViewGroup frame = (ViewGroup) fragment.container.getChildAt(0);
        assertNull(frame.findViewById(android.R.id.text1));

        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        View errorView = frame.findViewById(android.R.id.text1);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(1, fragment.errors);

        errorView.performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(1, shadow.getReloadInvocations());

        // A failed reload shows it again; a load that finishes without error keeps it hidden.
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals(View.VISIBLE, errorView.getVisibility());
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertFalse(errorView.getVisibility() == View.VISIBLE);
    }
}
