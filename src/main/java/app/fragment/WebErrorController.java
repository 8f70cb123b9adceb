/*
 * Web UI controller that runs the base handling for a main-frame load error, then tells the
 * ErrorListener given at construction.
 */
package app.fragment;

import android.webkit.WebView;

import com.velnetec.platform.zwebview.AgentWebUIControllerImplBase;

public class WebErrorController extends AgentWebUIControllerImplBase {

    public interface ErrorListener {
        void onError();
    }

    private ErrorListener errorListener;

    public WebErrorController(ErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void onMainFrameError(WebView view, int errorCode, String description, String failingUrl) {
        super.onMainFrameError(view, errorCode, description, failingUrl);
        // The listener runs only after the base class has handled the error.
        errorListener.onError();
    }

}
