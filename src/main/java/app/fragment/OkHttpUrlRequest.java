/*
 * Adds no behaviour: each constructor passes its URL, optional client and optional retry policy
 * unchanged to UrlRequest.
 */
package app.fragment;

import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * Network request performed with {@link okhttp3.OkHttpClient}.
 */
public class OkHttpUrlRequest extends UrlRequest {
    public OkHttpUrlRequest(URL url) {
        super(url);
    }

    public OkHttpUrlRequest(URL url, OkHttpClient httpClient) {
        super(url, httpClient);
    }

    public OkHttpUrlRequest(URL url, OkHttpClient httpClient, ConnectionPolicy retryPolicy) {
        super(url, httpClient, retryPolicy);
    }
}
