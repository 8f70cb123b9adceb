package app.fragment;

import java.util.Collections;
import java.util.Map;

/**
 * Base of a request run by ImageLoader2: what to fetch and how its answer is parsed and delivered.
 */
public abstract class ImageRequestBase<T> {

    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    private final int method;
    private final String url;
    private final ParseResult.ErrorListener errorListener;
    private volatile boolean canceled;

    public ImageRequestBase(int method, String url, ParseResult.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.errorListener = errorListener;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public abstract ParseResult<T> parseNetworkResponse(NetworkResponse response);

    public abstract void deliverResponse(T response);

    /**
     * A canceled request tells its error listener nothing.
     */
    public void deliverError(RequestError error) {
        if (!canceled && errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }

    public void cancel() {
        canceled = true;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return METHODS[method];
    }

    public Map<String, String> getHeaders() {
        return Collections.emptyMap();
    }

    public boolean shouldCache() {
        return true;
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }
}
