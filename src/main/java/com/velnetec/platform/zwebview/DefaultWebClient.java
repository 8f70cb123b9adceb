package com.velnetec.platform.zwebview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnetec.platform.log.ZLog;

import java.net.URISyntaxException;

/**
 * Loads http, https and file pages in the WebView; hands other schemes to the app that handles
 * them, as {@link OpenOtherPageWays} says; reports main-frame errors to AgentWeb.
 */
public class DefaultWebClient extends WebViewClient {
    private static final String TAG = "DefaultWebClient";

    public enum OpenOtherPageWays {
        DERECT, ASK, DISALLOW
    }

    private final AgentWeb agentWeb;
    private final OpenOtherPageWays openOtherPageWays;
    private final boolean interceptUnknownUrl;

    DefaultWebClient(AgentWeb agentWeb, OpenOtherPageWays openOtherPageWays, boolean interceptUnknownUrl) {
        this.agentWeb = agentWeb;
        this.openOtherPageWays = openOtherPageWays;
        this.interceptUnknownUrl = interceptUnknownUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
            return false;
        }
        Context context = view.getContext();
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        } catch (URISyntaxException e) {
            ZLog.e(TAG, "bad url " + url);
            return interceptUnknownUrl;
        }
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null) {
            // No app takes it: swallowed when unknown urls are intercepted, else left to the WebView.
            return interceptUnknownUrl;
        }
        if (openOtherPageWays == OpenOtherPageWays.DERECT) {
            startApp(context, intent);
        } else if (openOtherPageWays == OpenOtherPageWays.ASK) {
            new AlertDialog.Builder(context)
                    .setTitle(info.loadLabel(pm))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> startApp(context, intent))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
        return true;
    }

    private static void startApp(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ZLog.e(TAG, "startApp " + e);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        agentWeb.onPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        agentWeb.onPageFinished();
    }

    /**
     * Main-frame errors only: since API 23 the default onReceivedError(WebView, WebResourceRequest,
     * WebResourceError) forwards those here.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        ZLog.e(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
        agentWeb.onMainFrameError(view, errorCode, description, failingUrl);
    }
}
