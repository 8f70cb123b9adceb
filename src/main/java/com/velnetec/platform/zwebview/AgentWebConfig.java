package com.velnetec.platform.zwebview;

import android.webkit.CookieManager;

import com.velnetec.platform.log.ZLog;

/**
 * Cookies shared by every WebView of the app.
 */
public class AgentWebConfig {
    private static final String TAG = "AgentWebConfig";

    public static void syncCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
        cookieManager.flush();
        ZLog.d(TAG, "syncCookie " + url);
    }

    public static void removeAllCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
