package app.fragment;

/**
 * How a {@link UrlRequest} connects and retries; the requests only carry it.
 */
public class ConnectionPolicy {
}
