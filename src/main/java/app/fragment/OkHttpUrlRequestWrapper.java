package app.fragment;

import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * Network request performed with {@link okhttp3.OkHttpClient} and used as a regular {@link SecureUrlRequest}.
 */
public class OkHttpUrlRequestWrapper extends SecureUrlRequest {

    public OkHttpUrlRequestWrapper(URL url) {
        super(url);
    }

    public OkHttpUrlRequestWrapper(URL url, OkHttpClient httpClient) {
        super(url, httpClient);
    }

    public OkHttpUrlRequestWrapper(URL url, OkHttpClient httpClient, ConnectionPolicy retryPolicy) {
        super(url, httpClient, retryPolicy);
    }

    /**
     * Wraps an existing request. The other constructors pass their arguments unchanged to
     * SecureUrlRequest.
     */
    public OkHttpUrlRequestWrapper(UrlRequest urlRequest) {
        super(urlRequest);
    }
}
