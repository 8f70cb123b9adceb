package com.velnetec.platform.zwebview;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.velnetec.platform.log.ZLog;

/**
 * A WebView put into a parent view, with a progress indicator, settings, an error view shown on
 * main-frame errors and a life cycle that the hosting fragment forwards.
 */
public class AgentWeb {
    private static final String TAG = "AgentWeb";

    public enum SecurityType {
        DEFAULT_CHECK, STRICT_CHECK
    }

    private final FrameLayout frame;
    private final WebView webView;
    private final ProgressBar indicator;
    private final int errorLayout;
    private final int reloadId;
    private final AgentWebUIControllerImplBase uiController;
    private final WebLifeCycle webLifeCycle = new WebLifeCycle();
    private View errorView;
    private boolean pageFailed;

    public static AgentBuilder with(Fragment fragment) {
        return new AgentBuilder(fragment.getActivity());
    }

    private AgentWeb(AgentBuilder builder) {
        Activity activity = builder.activity;
        errorLayout = builder.errorLayout;
        reloadId = builder.reloadId;
        uiController = builder.uiController;
        uiController.bindAgentWeb(this);

        frame = new FrameLayout(activity);
        webView = new WebView(activity);
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        if (builder.indicatorHeightDp > 0) {
            indicator = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            if (builder.indicatorColor != -1) {
                indicator.setProgressTintList(ColorStateList.valueOf(builder.indicatorColor));
            }
            int height = Math.round(builder.indicatorHeightDp * activity.getResources().getDisplayMetrics().density);
            frame.addView(indicator, new FrameLayout.LayoutParams(-1, height, Gravity.TOP));
        } else {
            indicator = null;
        }
        builder.parent.addView(frame, builder.layoutParams);

        IAgentWebSettings settings = builder.settings;
        settings.toSetting(webView);
        if (settings instanceof AbsAgentWebSettings) {
            ((AbsAgentWebSettings) settings).bindAgentWebSupport(this);
        }
        if (builder.securityType == SecurityType.STRICT_CHECK) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }
        webView.setWebViewClient(new DefaultWebClient(this, builder.openOtherPageWays, builder.interceptUnknownUrl));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (indicator != null) {
                    indicator.setProgress(newProgress);
                    indicator.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
                }
            }
        });
    }

    public WebLifeCycle getWebLifeCycle() {
        return webLifeCycle;
    }

    void onPageStarted() {
        pageFailed = false;
    }

    void onPageFinished() {
        if (!pageFailed && errorView != null) {
            errorView.setVisibility(View.GONE);
        }
    }

    void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        pageFailed = true;
        uiController.onMainFrameError(view, errorCode, description, failingUrl);
    }

    void showErrorView() {
        if (errorView == null) {
            errorView = LayoutInflater.from(frame.getContext()).inflate(errorLayout, frame, false);
            frame.addView(errorView);
            View reload = errorView.findViewById(reloadId);
            if (reload != null) {
                reload.setOnClickListener(this::onReloadClick);
            }
        }
        errorView.setVisibility(View.VISIBLE);
    }

    private void onReloadClick(View view) {
        errorView.setVisibility(View.GONE);
        webView.reload();
    }

    public static class AgentBuilder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor = -1;
        private int indicatorHeightDp;
        private IAgentWebSettings settings;
        private int errorLayout;
        private int reloadId;
        private SecurityType securityType = SecurityType.DEFAULT_CHECK;
        private DefaultWebClient.OpenOtherPageWays openOtherPageWays = DefaultWebClient.OpenOtherPageWays.ASK;
        private boolean interceptUnknownUrl;
        private final AgentWebUIControllerImplBase uiController = new AgentWebUIControllerImplBase();

        AgentBuilder(Activity activity) {
            this.activity = activity;
        }

        public AgentBuilder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        /**
         * @param color -1 keeps the theme's colour
         */
        public AgentBuilder useDefaultIndicator(int color, int heightDp) {
            indicatorColor = color;
            indicatorHeightDp = heightDp;
            return this;
        }

        public AgentBuilder setAgentWebWebSettings(IAgentWebSettings settings) {
            this.settings = settings;
            return this;
        }

        public AgentBuilder setMainFrameErrorView(int layout, int reloadId) {
            errorLayout = layout;
            this.reloadId = reloadId;
            return this;
        }

        public AgentBuilder setSecurityType(SecurityType securityType) {
            this.securityType = securityType;
            return this;
        }

        public AgentBuilder setOpenOtherPageWays(DefaultWebClient.OpenOtherPageWays ways) {
            openOtherPageWays = ways;
            return this;
        }

        public AgentBuilder interceptUnkownUrl() {
            interceptUnknownUrl = true;
            return this;
        }

        public PreAgentWeb createAgentWeb() {
            return new PreAgentWeb(new AgentWeb(this));
        }
    }

    public static class PreAgentWeb {
        private final AgentWeb agentWeb;

        PreAgentWeb(AgentWeb agentWeb) {
            this.agentWeb = agentWeb;
        }

        public PreAgentWeb ready() {
            return this;
        }

        public AgentWeb get() {
            return agentWeb;
        }

        /**
         * Loads url; a null or empty url loads nothing.
         */
        public AgentWeb go(String url) {
            ZLog.d(TAG, "go " + url);
            if (!TextUtils.isEmpty(url)) {
                agentWeb.webView.loadUrl(url);
            }
            return agentWeb;
        }
    }

    public class WebLifeCycle {
        private boolean destroyed;

        public void onResume() {
            webView.onResume();
            webView.resumeTimers();
        }

        public void onPause() {
            webView.onPause();
            webView.pauseTimers();
        }

        public void onDestroy() {
            if (destroyed) {
                return;
            }
            destroyed = true;
            ViewGroup parent = (ViewGroup) frame.getParent();
            if (parent != null) {
                parent.removeView(frame);
            }
            webView.stopLoading();
            webView.removeAllViews();
            webView.destroy();
        }
    }
}
