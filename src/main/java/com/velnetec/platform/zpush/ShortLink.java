package com.velnetec.platform.zpush;

import app.fragment.ErrorListener;

import okhttp3.Request;

/**
 * A push link of one request per start; the delegate builds the request and reads its answer,
 * the error listener gets every outcome.
 */
public interface ShortLink {

    void start();

    void stop();

    void setDelegate(Delegate delegate);

    void setErrorListener(ErrorListener listener);

    interface Delegate {
        Request buildRequest();

        /**
         * @return false when the body is not a valid answer
         */
        boolean parseResponse(String body, ResultCallback callback);
    }

    /**
     * Told of the results found in an answer.
     */
    interface ResultCallback {
    }
}
