package app.fragment;

import java.net.URL;

import okhttp3.OkHttpClient;

/**
 * A {@link UrlRequest} that can also be made from another request.
 */
public class SecureUrlRequest extends UrlRequest {

    public SecureUrlRequest(URL url) {
        super(url);
    }

    public SecureUrlRequest(URL url, OkHttpClient httpClient) {
        super(url, httpClient);
    }

    public SecureUrlRequest(URL url, OkHttpClient httpClient, ConnectionPolicy retryPolicy) {
        super(url, httpClient, retryPolicy);
    }

    public SecureUrlRequest(UrlRequest urlRequest) {
        super(urlRequest.url, urlRequest.httpClient, urlRequest.retryPolicy);
    }
}
