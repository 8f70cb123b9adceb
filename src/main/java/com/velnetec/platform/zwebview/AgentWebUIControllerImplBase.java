package com.velnetec.platform.zwebview;

import android.webkit.WebView;

/**
 * What the page shows the user on its own events. On a main-frame error it shows the error view
 * that {@code setMainFrameErrorView} named; subclasses may add to that.
 */
public class AgentWebUIControllerImplBase {

    private AgentWeb agentWeb;

    void bindAgentWeb(AgentWeb agentWeb) {
        this.agentWeb = agentWeb;
    }

    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        agentWeb.showErrorView();
    }
}
