package app.fragment;

import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * A request for one URL, with the client and the connection policy it is to be made with.
 */
public class UrlRequest {
    protected final URL url;
    protected final OkHttpClient httpClient;
    protected final ConnectionPolicy retryPolicy;

    public UrlRequest(URL url) {
        this(url, null);
    }

    public UrlRequest(URL url, OkHttpClient httpClient) {
        this(url, httpClient, null);
    }

    public UrlRequest(URL url, OkHttpClient httpClient, ConnectionPolicy retryPolicy) {
        this.url = url;
        this.httpClient = httpClient;
        this.retryPolicy = retryPolicy;
    }
}
