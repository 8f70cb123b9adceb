package app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gardatia.cloudphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's web page screen (the parent's weekly report, type 14): AgentWeb in WebPageFragment,
 * WebSettingsFactory's settings, the uid cookie, and the error view with its retry.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String URL = "http://portal.example/halo/report/";

    private ActivityController<FragmentActivity> controller;

    private WebView open(String uid) {
        RoleStore.setUid(uid);
        RoleStore.setParent(true);
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        new WebPageFragment().replaceFragment(controller.get().getSupportFragmentManager(), 14);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = controller.get().findViewById(R.id.container);
        return (WebView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void pageOpensAtUrlWithUidCookieAndFollowsTheScreen() {
        WebView webView = open("42");
        ShadowWebView shadow = shadowOf(webView);

        assertEquals(URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
        assertTrue(CookieManager.getInstance().getCookie(URL).contains("uid=42"));

        controller.pause();
        assertTrue(shadow.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadow.wasDestroyCalled());
    }

    @Test
    public void noUidClearsTheCookie() {
        CookieManager.getInstance().setCookie(URL, "uid=42");
        open("");
        assertNull(CookieManager.getInstance().getCookie(URL));
    }

    @Test
    public void mainFrameErrorShowsErrorViewAndRetryReloads() {
        WebView webView = open("42");
        ShadowWebView shadow = shadowOf(webView);
        assertNull(controller.get().findViewById(R.id.net_error_retry));

        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        View retry = controller.get().findViewById(R.id.net_error_retry);
        assertTrue(retry.isShown());

        retry.performClick();
        assertFalse(retry.isShown());
        assertEquals(1, shadow.getReloadInvocations());

        // A failed reload shows it again; a load that finishes without error keeps it hidden.
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertTrue(retry.isShown());
        shadow.getWebViewClient().onPageStarted(webView, URL, null);
        shadow.getWebViewClient().onPageFinished(webView, URL);
        assertFalse(retry.isShown());
    }
}
