/*
 * Creates web settings that apply the base configuration to a WebView, then set the cache mode to
 * LOAD_DEFAULT. That mode serves cached content while it is valid and otherwise loads from the
 * network.
 */
package app.fragment;

import android.webkit.WebSettings;
import android.webkit.WebView;

import com.velnetec.platform.zwebview.AbsAgentWebSettings;
import com.velnetec.platform.zwebview.AgentWeb;
import com.velnetec.platform.zwebview.IAgentWebSettings;

public class WebSettingsFactory {

    public static IAgentWebSettings createWebSettings() {
        return new AbsAgentWebSettings() {
            @Override
            public IAgentWebSettings toSetting(WebView webView) {
                super.toSetting(webView);

                // Runs after super.toSetting, so this cache mode replaces whatever the base set.
                getWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

                return this;
            }

            // Overridden with an empty body, so no AgentWeb support is bound here.
            @Override
            protected void bindAgentWebSupport(AgentWeb agentWeb) {
            }
        };
    }
}
