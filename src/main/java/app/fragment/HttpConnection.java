/*
 * Runs one HTTP request per start through an OkHttp Call.Factory and reports the outcome to the
 * ErrorListener. The request comes from the delegate with its URL replaced by the fixed url.
 * Results are posted to the handler's looper, where the activeCall identity check drops any call
 * that stop or a newer start has replaced. kEctOK needs a 2xx response with a body that
 * parseResponse accepts; transport or status failures give kEctHttp, and a rejected body gives
 * kEctLocalInvalid. setDelegate and setErrorListener must be called before start.
 */
package app.fragment;

import android.os.Handler;
import android.os.Looper;

import com.velnetec.platform.zpush.ShortLink;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

public class HttpConnection implements ShortLink {

    private final Handler handler;

    private final Call.Factory callFactory;
    private Call pendingCall;
    private Call activeCall;
    private ShortLink.Delegate callback;
    private ErrorListener errorListener;
    private HttpUrl url;
    private ShortLink.ResultCallback noopCallback = new ShortLink.ResultCallback() {};
    private WakeLock wakeLock;

    public HttpConnection(Looper looper, Call.Factory callFactory, HttpUrl url) {
        this.callFactory = callFactory;
        handler = new Handler(looper);
        this.url = url;
        wakeLock = new WakeLock(ZPushContext.getAppContext());
    }

    @Override
    public void start() {
        Request request = callback.buildRequest();
        // Only the URL is overridden; the method, headers and body come from the delegate's
        // request.
        activeCall = callFactory.newCall(request.newBuilder()
                .url(url)
                .build());
        wakeLock.acquire(30000);
        activeCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // stop() nulls activeCall and start() replaces it, so the result of a
                        // call that is no longer active is dropped unreported.
                        if (activeCall != call) {
                            return;
                        }
                        activeCall = null;
                        wakeLock.acquire(1000);
                        errorListener.onError(ErrorCode.kEctHttp, 0);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (activeCall != call) {
                                return;
                            }
                            // Clearing activeCall first means a later stop does not cancel a call
                            // that has already completed.
                            activeCall = null;
                            // A non-2xx status or a missing body is reported as kEctHttp with the
                            // status code, e.g. 503.
                            if (!response.isSuccessful() || response.body() == null) {
                                wakeLock.acquire(1000);
                                errorListener.onError(ErrorCode.kEctHttp, response.code());
                                return;
                            }
                            handleResponse(response);
                        } finally {
                            // Closes the response on every path, including the stale-call return
                            // and after handleResponse has read the body.
                            Util.closeQuietly(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the body as a string and hands it to the delegate. A false parse result gives
     * kEctLocalInvalid, and an IOException while reading gives kEctHttp with code 0.
     */
    private void handleResponse(Response response) {
        try {
            String body = response.body().string();
            if (!callback.parseResponse(body, noopCallback)) {
                errorListener.onError(ErrorCode.kEctLocalInvalid, 0);
                return;
            }

            // Report success unless another call is pending.
            if (pendingCall == null) {
                wakeLock.acquire(1000);
                errorListener.onError(ErrorCode.kEctOK, 0);
            }
        } catch (IOException ioe) {
            wakeLock.acquire(1000);
            errorListener.onError(ErrorCode.kEctHttp, 0);
        }
    }

    @Override
    public void stop() {
        // Cancelling makes OkHttp call onFailure; that result is dropped, either because its
        // posted runnable is removed below or because activeCall no longer matches.
        if (activeCall != null) {
            activeCall.cancel();
            activeCall = null;
        }
        if (pendingCall != null) {
            pendingCall.cancel();
            pendingCall = null;
        }
        // Removes result runnables that were posted but have not run yet.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setDelegate(ShortLink.Delegate callback) {
        this.callback = callback;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }
}
