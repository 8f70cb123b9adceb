package com.velnetec.platform.zwebview;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings applied to the WebView that AgentWeb builds.
 */
public interface IAgentWebSettings {

    IAgentWebSettings toSetting(WebView webView);

    WebSettings getWebSettings();
}
